/*
 * Screens outbound URLs and resolved addresses so that only https targets outside loopback,
 * private, link-local, CGNAT, multicast and similar ranges are reached. Validation runs in two
 * stages: an offline syntax and literal-host check, then DNS resolution with every returned
 * address tested by isRestrictedAddress. The same checks feed an OkHttp Dns that refuses
 * restricted resolutions. They also feed an application interceptor that validates before each
 * call and a network interceptor that re-checks the URL and the connected socket's peer. The
 * object holds only constant patterns, so its functions share no mutable state.
 */
package com.example.security

import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.Interceptor

object NetworkUrlGuard {

    /**
     * Upper bound on the trimmed URL length; a 2049-character URL is rejected before any parsing
     * is tried.
     */
    private const val MAX_URL_LENGTH = 2048
    private val SOLANA_BASE58_REGEX = Regex("^[1-9A-HJ-NP-Za-km-z]{32,100}$")
    private val IPV4_LITERAL_REGEX =
        Regex("^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)$")
    /**
     * Returns Valid only when the preflight passes, the host resolves to at least one address and
     * no resolved address is restricted; the first failing step supplies the Rejected reason. The
     * lookup through InetAddress.getAllByName blocks the calling thread.
     */
    fun validateHttpsPublicUrl(rawUrl: String): ValidationResult {
        val cleanUrl = rawUrl.trim()
        val preflightError = checkSyntaxAndLiteralHost(cleanUrl)
        if (preflightError != null) return ValidationResult.Rejected(preflightError)
        
        // This parse repeats one that already succeeded in the preflight, which also confirmed the
        // host is non-null.
        val uri = URI(cleanUrl)
        val host = uri.host.trim().lowercase()
        
        // Resolve hostname to check any resolved IP addresses
        val addresses = try {
            // Every failure here is turned into Rejected instead of propagating, whatever the
            // thrown type.
            InetAddress.getAllByName(host)
        } catch (e: Throwable) {
            return ValidationResult.Rejected("Unable to resolve host ($host).")
        }
        
        if (addresses.isEmpty()) {
            return ValidationResult.Rejected("No DNS addresses resolved for $host.")
        }
        
        // Check all resolved addresses
        for (addr in addresses) {
            // One restricted record rejects the whole host, so a name with both public and private
            // addresses fails.
            if (isRestrictedAddress(addr)) {
                return ValidationResult.Rejected(
                    "Target IP (${addr.hostAddress}) falls in a restricted local/private/metadata range."
                )
            }
        }
        
        return ValidationResult.Valid(cleanUrl, host)
    }
    /**
     * Returns null when every offline check passes, otherwise the first failure's message. The
     * cheap length, character and scheme tests run before any URI parsing.
     */
    private fun checkSyntaxAndLiteralHost(cleanUrl: String): String? {
        if (cleanUrl.isEmpty() || cleanUrl.length > MAX_URL_LENGTH) {
            return "URL must be between 1 and $MAX_URL_LENGTH characters."
        }
        if (cleanUrl.any { it.isISOControl() || it.isWhitespace() }) {
            return "URL contains invalid control or whitespace characters."
        }
        if (!cleanUrl.startsWith("https://")) {
            return "Only https:// URLs are permitted."
        }

        val uri = try {
            URI(cleanUrl)
        } catch (e: Throwable) {
            null
        } ?: return "Malformed URL."

        // If there is a user info component (credentials), reject to avoid security leaks
        if (!uri.userInfo.isNullOrBlank() || !uri.rawUserInfo.isNullOrBlank()) {
            return "Embedded credentials in URL are prohibited."
        }
        
        // URI.host is null when the authority cannot be parsed as a server host, so such URLs stop
        // here.
        val host = uri.host ?: return "URL must contain a valid hostname."
        // Removing trailing dots makes "localhost." compare equal to "localhost".
        val cleanHost = host.trim().lowercase().trimEnd('.')
        if (cleanHost.isEmpty()) {
            return "URL must contain a valid hostname."
        }
        
        if (isRestrictedLiteralHost(cleanHost)) {
            return "Local, private, or metadata hostnames are blocked ($cleanHost)."
        }
        
        return null
    }

    /**
     * Classifies a host by its text alone, without DNS: true for the blocked names, the listed
     * IPv6 prefixes and restricted IPv6 literals, restricted or out-of-range IPv4 literals
     * (decimal, or octal with a leading zero) and single-label names, and false for other dotted
     * names.
     */
    private fun isRestrictedLiteralHost(host: String): Boolean {
        // Strip IPv6 brackets if present
        val stripped = host.removePrefix("[").removeSuffix("]")
        
        // 1. Literal hostname blocks
        if (stripped == "localhost" || 
            stripped.endsWith(".local") || 
            stripped.endsWith(".internal") || 
            stripped.endsWith(".localhost") ||
            stripped.endsWith(".arpa") ||
            stripped == "metadata.google.internal") {
            return true
        }

        // 2. Literal IPv6 blocks (inside brackets)
        if (host.startsWith("[") && host.endsWith("]")) {
            val ipv6 = stripped.lowercase()
            if (ipv6 == "::" || ipv6 == "::1" || 
                ipv6.startsWith("0:0:0:0:0:0:0:1") ||
                ipv6.startsWith("fe80:") ||
                ipv6.startsWith("fc") ||
                ipv6.startsWith("fd") ||
                ipv6.startsWith("::ffff:")) {
                return true
            }
            // Any other spelling of a restricted address, such as an expanded loopback, is read
            // as the address itself; the brackets keep the parse a literal one, with no DNS.
            return runCatching { isRestrictedAddress(InetAddress.getByName("[$stripped]")) }.getOrDefault(true)
        }

        // 3. Literal IPv4 blocks
        // If it looks like an IP, we run local IPv4 guardrail
        if (stripped.contains('.')) {
            val match = IPV4_LITERAL_REGEX.matchEntire(stripped)
            if (match != null) {
                // A browser reads an octet with a leading zero as octal, so "0177" is 127.
                val groups = match.groupValues.drop(1).mapNotNull { if (it.length > 1 && it.startsWith("0")) it.toIntOrNull(8) else it.toIntOrNull() }
                if (groups.size == 4 && groups.all { it in 0..255 }) {
                    return isRestrictedIpv4Octets(groups[0], groups[1])
                }
                // IPv4-shaped literal with out-of-range octets
                return true
            }
            // Other dotted hostnames are left to DNS resolution checks
        } else if (!stripped.contains('.')) {
            // Plain host without dots (e.g. "router", "corp") is typically internal LAN
            return true
        }

        return false
    }

    private fun isRestrictedIpv4Octets(firstOctet: Int, secondOctet: Int): Boolean {
        return firstOctet == 0 || // 0.0.0.0/8
               firstOctet == 10 || // 10.0.0.0/8 private
               (firstOctet == 100 && secondOctet in 64..127) || // 100.64.0.0/10 CGNAT
               firstOctet == 127 || // 127.0.0.0/8 loopback
               (firstOctet == 169 && secondOctet == 254) || // 169.254.0.0/16 link-local / cloud metadata
               (firstOctet == 172 && secondOctet in 16..31) || // 172.16.0.0/12 private
               (firstOctet == 192 && secondOctet == 168) || // 192.168.0.0/16 private
               firstOctet >= 224 // Multicast & reserved
    }
    fun isRestrictedAddress(addr: InetAddress): Boolean {
        if (addr.isAnyLocalAddress || addr.isLoopbackAddress || 
            addr.isLinkLocalAddress || addr.isSiteLocalAddress || 
            addr.isMulticastAddress) {
            return true
        }

        if (addr is Inet4Address) {
            val bytes = addr.address
            // Masking with 0xFF turns the signed byte into 0..255; without it 192 would read as
            // -64.
            val b0 = bytes[0].toInt() and 0xFF
            val b1 = bytes[1].toInt() and 0xFF
            
            return isRestrictedIpv4Octets(b0, b1)
        }

        if (addr is Inet6Address) {
            val bytes = addr.address
            val first = bytes[0].toInt() and 0xFF
            
            // fc00::/7 IPv6 unique local address
            if ((first and 0xFE) == 0xFC) {
                return true
            }
            // fe80::/10 link-local
            if (first == 0xFE && (bytes[1].toInt() and 0xC0) == 0x80) {
                return true
            }
        }
        
        return false
    }
    /**
     * Only the offline checks run, so this makes no network call.
     */
    fun isSafeWebNavigationUrl(url: String): Boolean {
        val cleanUrl = url.trim()
        return checkSyntaxAndLiteralHost(cleanUrl) == null
    }
    /**
     * The signature is trimmed first; an empty string or any character outside Base58 fails.
     */
    fun isValidSolanaBase58Signature(sig: String): Boolean {
        return SOLANA_BASE58_REGEX.matches(sig.trim())
    }
    /**
     * A restricted resolution throws UnknownHostException, so OkHttp reports a failed lookup for
     * any client using this Dns instead of connecting.
     */
    fun safeDns(): Dns {
        return object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                val resolved = Dns.SYSTEM.lookup(hostname)
                if (resolved.isEmpty()) {
                    throw UnknownHostException("No DNS records found for $hostname")
                }
                for (addr in resolved) {
                    if (isRestrictedAddress(addr)) {
                        throw UnknownHostException(
                            "Blocked restricted address (${addr.hostAddress}) resolved for $hostname"
                        )
                    }
                }
                return resolved
            }
        }
    }
    /**
     * Runs the full validation, including its own DNS lookup, before each call; a rejection
     * reaches the caller as an IOException. This lookup is separate from the one used for
     * connecting.
     */
    fun okHttpInterceptor(): Interceptor {
        return Interceptor { chain ->
            val req = chain.request()
            val urlStr = req.url.toString()
            
            // Pre-flight check
            when (val check = validateHttpsPublicUrl(urlStr)) {
                is ValidationResult.Rejected -> {
                    throw IOException("Blocked by ValhallaOS NetworkUrlGuard: ${check.reason}")
                }
                is ValidationResult.Valid -> {
                    // Safe to proceed
                }
            }
            
            chain.proceed(req)
        }
    }
    /**
     * The peer of an already opened socket is the address actually dialed. When no connection or
     * socket address is available, only the URL checks apply.
     */
    fun okHttpNetworkInterceptor(): Interceptor {
        return Interceptor { chain ->
            val req = chain.request()
            val urlStr = req.url.toString()
            
            // Network-level interceptor: re-check the URL and verify the connected socket address
            val preflightError = checkSyntaxAndLiteralHost(urlStr)
            if (preflightError != null) {
                throw IOException("Blocked by ValhallaOS NetworkUrlGuard: $preflightError")
            }
            
            // Check connection address if available (remote peer)
            val connection = chain.connection()
            val remoteAddr = connection?.socket()?.inetAddress
            if (remoteAddr != null && isRestrictedAddress(remoteAddr)) {
                throw IOException("Blocked restricted socket peer (${remoteAddr.hostAddress}).")
            }
            
            chain.proceed(req)
        }
    }

    /**
     * Valid carries the trimmed URL and lowercased host, and Rejected carries the first failure's
     * message.
     */
    sealed interface ValidationResult {
        data class Valid(val cleanUrl: String, val host: String) : ValidationResult
        data class Rejected(val reason: String) : ValidationResult
    }
}
