/*
 * The URL guard that every outbound request of the app passes: public https targets are let
 * through, loopback, private, plain http and malformed URLs are refused with a reason.
 */
package com.example.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkUrlGuardTest {

    @Test
    fun acceptsPublicHttpsUrl() {
        // The surrounding spaces are trimmed. Valid carries the normalized URL and the bare host.
        val result = NetworkUrlGuard.validateHttpsPublicUrl(" https://203.0.113.10/status ")
        assertEquals(
            NetworkUrlGuard.ValidationResult.Valid("https://203.0.113.10/status", "203.0.113.10"),
            result,
        )
    }

    @Test
    fun refusesLoopbackPrivateHttpAndMalformedUrls() {
        // Maps each URL to the prefix of its expected reason. It includes alternate spellings of
        // loopback, such as a trailing-dot hostname and a fully written IPv6 address.
        val refused = mapOf(
            "https://127.0.0.1/" to "Local, private, or metadata hostnames are blocked",
            "https://localhost./x" to "Local, private, or metadata hostnames are blocked",
            "https://10.0.0.5/" to "Local, private, or metadata hostnames are blocked",
            "https://192.168.1.20:8443/" to "Local, private, or metadata hostnames are blocked",
            "https://0177.0.0.1/" to "Local, private, or metadata hostnames are blocked",
            "https://[0000:0000:0000:0000:0000:0000:0000:0001]/" to "Local, private, or metadata hostnames are blocked",
            "http://203.0.113.10/" to "Only https:// URLs are permitted.",
            "https://user:pw@203.0.113.10/" to "Embedded credentials in URL are prohibited.",
            "https://bad host/" to "URL contains invalid control or whitespace characters.",
            "https://exa_mple^/" to "Malformed URL.",
            "" to "URL must be between 1 and 2048 characters.",
        )
        // Checks every case. startsWith allows the reason to carry more detail after the prefix.
        refused.forEach { (url, reason) ->
            val result = NetworkUrlGuard.validateHttpsPublicUrl(url)
            // The type is asserted first, with the URL and result in the message, so the cast
            // below cannot throw unnoticed.
            assertTrue("$url -> $result", result is NetworkUrlGuard.ValidationResult.Rejected)
            val message = (result as NetworkUrlGuard.ValidationResult.Rejected).reason
            assertTrue("$url -> $message", message.startsWith(reason))
        }
    }
}
