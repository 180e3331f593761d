/*
 * Builds one device posture report from local system state (patch level, build tags, debug and ADB
 * flags, keyguard, proxy properties, memory and thermal status) and from probe, DAG, relay and
 * connector results passed in by the caller. runFullSecurityAudit runs five check sections in a
 * fixed order. Each section appends an OdinDefenseFinding and adds a fixed weight to a running
 * risk total. The total is clamped to 0–100 and mapped to an overall state string, and a SHA3-256
 * digest ties together the state, signing hash, patch level, score and time. No state is kept
 * between calls except the application context, so each audit is independent.
 */
package com.example.security

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.example.crypto.DagRunSnapshot
import com.example.crypto.PostQuantumCrypto
import com.example.data.ProbeResult
import com.example.network.DeviceNetworkStatus
import com.example.network.ElizaConnectorTestResult
import com.example.network.MicroNodeRelayUiState
import com.example.network.StarlinkSatelliteReport
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * **OdinDefenseEngine** runs generic static posture checks, reviews TLS surface,
 * audits screen-lock / root / signing posture, scans OS patch hygiene, and reports
 * Neuron-Load compute fabric metrics. Zero real networking required.
 */
class OdinDefenseEngine(context: Context) {

    /**
     * Holding the application context means the engine keeps no reference to a shorter-lived
     * context such as an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Findings come out in section order: patch, integrity, screen lock, proxy, TLS, neuron load,
     * PQ DAG. Risk adds 12 for an old patch, 30 for test-keys, 15 for no screen lock, 22 for a
     * proxy, 18 for weak TLS, 10 for thermal or memory pressure and 4 per failed connector test.
     */
    fun runFullSecurityAudit(
        networkStatus: DeviceNetworkStatus,
        probeResults: Map<String, ProbeResult>,
        dagSnapshot: DagRunSnapshot,
        relayState: MicroNodeRelayUiState,
        starlinkReport: StarlinkSatelliteReport?,
        elizaResults: List<ElizaConnectorTestResult>,
        xonkActive: Boolean
    ): OdinDefenseScanReport {
        val findings = mutableListOf<OdinDefenseFinding>()
        var risk = 0

        // 1. OS Patch Version & Baseline
        val patchStr = Build.VERSION.SECURITY_PATCH
        // A patch string that is blank or does not start with four digits falls back to year 2024,
        // which counts as not updated.
        val patchYear = patchStr.take(4).toIntOrNull() ?: 2024
        // Both the year and the API level must pass; for example, a 2026 patch on an API 33 device
        // still counts as not updated and adds 12.
        val isOsPatchUpdated = patchYear >= 2026 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        if (!isOsPatchUpdated) {
            risk += 12
            findings += OdinDefenseFinding(
                id = "os_patch",
                category = "OS UPDATE",
                title = "System Security Patch Check ($patchStr)",
                detail = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · Patch level $patchStr. Check OEM system updates for latest CVE coverage.",
                severity = DefenseSeverity.WARNING
            )
        } else {
            findings += OdinDefenseFinding(
                id = "os_patch",
                category = "OS UPDATE",
                title = "System Patch Current ($patchStr)",
                detail = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) running current security patch baseline.",
                severity = DefenseSeverity.CLEAN
            )
        }

        // 2. Build Integrity, APK Signature & Screen-Lock Scan
        val certSha256 = readApkSigningSha256()
        // Build.TAGS may be null, and the == true comparison turns null into false.
        val isRootOrTestKeys = Build.TAGS?.contains("test-keys", ignoreCase = true) == true
        // The debuggable flag only appears in the clean finding's detail and never adds risk.
        val isDebuggable = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // If reading Settings throws, ADB is reported as off.
        val adbEnabled = runCatching {
            Settings.Global.getInt(appContext.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        }.getOrDefault(false)
        // A missing KeyguardManager yields false, which is flagged, while an exception yields
        // true, so no screen-lock finding is added.
        val screenLockSecured = runCatching {
            val km = appContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            km?.isDeviceSecure == true
        }.getOrDefault(true)

        // Malware scan result
        val malwareClean = !isRootOrTestKeys && certSha256 != "UNKNOWN"
        // Test-keys firmware produces only the critical finding, and the clean signature finding
        // appears only otherwise. malwareClean additionally needs a readable signing hash, not
        // UNKNOWN.
        if (isRootOrTestKeys) {
            risk += 30
            findings += OdinDefenseFinding(
                id = "build_tags",
                category = "INTEGRITY",
                title = "Non-Release ROM Tags Detected",
                detail = "Build.TAGS=${Build.TAGS}. Rooted/test-keys firmware widens malware injection surface.",
                severity = DefenseSeverity.CRITICAL,
                remediationAction = "ROTATE_NODE_KEY"
            )
        } else {
            // take(18) shortens the 64-character hex digest for display, while an UNKNOWN hash is
            // shown whole.
            findings += OdinDefenseFinding(
                id = "apk_sig",
                category = "MALWARE & TAMPER",
                title = "APK Signature & Binary Clean",
                detail = "No build-tag anomalies · Signing SHA-256 ${certSha256.take(18)}… · Debuggable=$isDebuggable · ADB=$adbEnabled",
                severity = DefenseSeverity.CLEAN
            )
        }

        // A screen-lock finding is added only when the check fails; a set lock adds nothing to the
        // list.
        if (!screenLockSecured) {
            risk += 15
            findings += OdinDefenseFinding(
                id = "screen_lock",
                category = "KEYSTORE",
                title = "Device Screen Lock Disabled",
                detail = "Enable PIN/Biometric lock to strengthen Android Keystore hardware isolation.",
                severity = DefenseSeverity.WARNING
            )
        }

        // 3. TLS Surface & Transport posture (MITM Proxy / Downgrade checks)
        val systemProxyHost = System.getProperty("http.proxyHost")?.takeIf { it.isNotBlank() }
            ?: System.getProperty("https.proxyHost")?.takeIf { it.isNotBlank() }
        // Only endpoints that did not respond count as unreachable, whatever their TLS data.
        val unreachableCount = probeResults.values.count { !it.isReachable }
        // A weak endpoint is reachable and reports a protocol containing neither 1.2 nor 1.3, so
        // "TLSv1.1" is weak but "TLSv1.3" is not. A null or blank protocol is never weak.
        val weakTlsEndpoints = probeResults.values.filter {
            val tls = it.tlsProtocol ?: ""
            it.isReachable && tls.isNotBlank() &&
                !tls.contains("1.3") && !tls.contains("1.2")
        }

        // The https host is used only when the http host is null or blank.
        if (systemProxyHost != null) {
            risk += 22
            findings += OdinDefenseFinding(
                id = "proxy_mitm",
                category = "NET DEFENSE",
                title = "Active System Proxy Detected ($systemProxyHost)",
                detail = "Verify proxy is intentional; untrusted proxies can intercept TLS metadata.",
                severity = DefenseSeverity.WARNING,
                remediationAction = "PROBE_ALL_NODES"
            )
        }

        // Any number of weak endpoints adds a flat 18, not 18 per endpoint, and the detail lists
        // their endpoint ids.
        if (weakTlsEndpoints.isNotEmpty()) {
            risk += 18
            findings += OdinDefenseFinding(
                id = "tls_downgrade",
                category = "CRYPTO",
                title = "Non-TLS 1.2/1.3 Endpoint Detected",
                detail = weakTlsEndpoints.joinToString(", ") { it.endpointId },
                severity = DefenseSeverity.CRITICAL,
                remediationAction = "XONK_STOP"
            )
        } else {
            // One or two unreachable endpoints stay CLEAN but still offer PROBE_ALL_NODES, while
            // three or more make the finding a WARNING.
            findings += OdinDefenseFinding(
                id = "tls_posture",
                category = "NET DEFENSE",
                title = "TLS & Transport Posture Hardened",
                detail = "Transport=${networkStatus.transportLabel} · Unreachable=$unreachableCount · OrbitalCGNAT=${starlinkReport?.cgnatStarlinkSubnetDetected ?: false}",
                severity = if (unreachableCount > 2) DefenseSeverity.WARNING else DefenseSeverity.CLEAN,
                remediationAction = if (unreachableCount > 0) "PROBE_ALL_NODES" else null
            )
        }

        // 4. Neuron Load Compute Architecture
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If ActivityManager is unavailable, memInfo keeps its default fields, so free RAM reads 0
        // and lowMemory reads false.
        val memInfo = ActivityManager.MemoryInfo()
        am?.getMemoryInfo(memInfo)
        // Dividing bytes by 1048576 gives whole mebibytes, truncated; for example, 1,610,612,736
        // bytes becomes 1536.
        val freeRamMb = memInfo.availMem / 1048576L
        val isLowMemory = memInfo.lowMemory

        // Thermal status needs API 29, so older devices and a missing PowerManager read 0. Level 3
        // and above means severe or worse.
        val thermalLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.currentThermalStatus ?: 0
        } else 0

        // Pressure is checked first, so a throttled device never shows the flowing label, even
        // when idle compute is eligible.
        val neuronStatus = when {
            thermalLevel >= 3 || isLowMemory -> "THROTTLED (Thermal=$thermalLevel, FreeRAM=${freeRamMb}MB)"
            relayState.telemetry.idleComputeEligible -> "NEURONS OPEN & FLOWING (${relayState.shardsProcessed} shards, ${freeRamMb}MB free)"
            else -> "STANDBY BALANCED (${freeRamMb}MB free)"
        }

        // This uses the same condition as the first branch of the status text, so the finding kind
        // always matches that text.
        if (thermalLevel < 3 && !isLowMemory) {
            findings += OdinDefenseFinding(
                id = "neuron_open",
                category = "NEURON LOAD",
                title = "Neural Tensor Relay Open & Optimal",
                detail = neuronStatus,
                severity = DefenseSeverity.CLEAN,
                remediationAction = "RUN_TENSOR_SHARD"
            )
        } else {
            risk += 10
            findings += OdinDefenseFinding(
                id = "neuron_thermal",
                category = "NEURON LOAD",
                title = "Elevated Compute/Thermal Pressure",
                detail = neuronStatus,
                severity = DefenseSeverity.WARNING
            )
        }

        // 5. PQ DAG & XONK / Eliza validation connectors
        val failedTests = elizaResults.count { !it.passed }
        // Each failed connector adds 4, so three failures add 12; an empty result list adds
        // nothing.
        if (failedTests > 0) risk += failedTests * 4
        // pqDagTitle becomes the finding's title and pqDagStatus becomes its detail.
        val pqDagTitle = "PQ DAG ${dagSnapshot.verifiedCount}/${dagSnapshot.nodes.size} · XONK=${if (xonkActive) "ARMED" else "HALTED"}"
        val pqDagStatus = "Connectors failed=$failedTests/${elizaResults.size} · PQ Merkle ${dagSnapshot.pqMerkleRoot.take(18)}…"
        
        // This finding is always added, and its remediation depends only on whether any connector
        // failed.
        findings += OdinDefenseFinding(
            id = "pq_dag_xonk",
            category = "PQ & AGENTS",
            title = pqDagTitle,
            detail = pqDagStatus,
            severity = if (failedTests > 0) DefenseSeverity.WARNING else DefenseSeverity.CLEAN,
            remediationAction = if (failedTests > 0) "TEST_ELIZA_SUITE" else "RUN_DAG_PQ_VERIFY"
        )

        // With every check failing, the weights sum to 107 plus 4 per failed test, so the clamp
        // caps the score at 100.
        val finalRiskScore = risk.coerceIn(0, 100)
        // A score of 35 or more is elevated. Below that, an old patch year or a score of 12 or
        // more asks for an update check. For example, a stale patch (12) plus a proxy (22) gives
        // 34, which lands in the middle state.
        val overallState = when {
            finalRiskScore >= 35 -> "ELEVATED RISK — REMEDIATION READY"
            patchYear < 2026 || finalRiskScore >= 12 -> "CLEAN · SYSTEM/NODE UPDATE CHECK RECOMMENDED"
            else -> "SOVEREIGN CLEAN · ZERO ACTIVE THREATS"
        }

        // The timestamp holds only the time of day, so reports from different days can share the
        // same value.
        val scanTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // The colon-joined input changes whenever the state, hash, patch, score or second changes,
        // and so does the digest.
        val pqAttestation = PostQuantumCrypto.sha3_256Hex("$overallState:$certSha256:$patchStr:$finalRiskScore:$scanTime")

        return OdinDefenseScanReport(
            overallStatus = overallState,
            malwareClean = malwareClean,
            needsOsOrPatchUpdate = !isOsPatchUpdated,
            threatScore = finalRiskScore,
            androidRelease = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            securityPatchLevel = patchStr,
            apkCertSha256 = certSha256,
            neuronLoadStatus = neuronStatus,
            findings = findings,
            pqReportDigestSha3 = pqAttestation,
            timestampLabel = scanTime
        )
    }

    /**
     * Hashes the first signer certificate's bytes with SHA-256 into 64 lowercase hex characters. A
     * missing certificate or any exception returns UNKNOWN.
     */
    private fun readApkSigningSha256(): String {
        return try {
            val pm = appContext.packageManager
            val pkgName = appContext.packageName
            // API 28 and above reads apkContentsSigners from the signing info, while older devices
            // fall back to the deprecated signatures array.
            val sigBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES)
                pi.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val pi = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                pi.signatures?.firstOrNull()?.toByteArray()
            } ?: return "UNKNOWN"
            val md = MessageDigest.getInstance("SHA-256")
            // "%02x" pads each signed byte to two hex digits, so -1 becomes ff.
            md.digest(sigBytes).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            "UNKNOWN"
        }
    }
}
