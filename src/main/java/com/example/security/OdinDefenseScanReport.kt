/*
 * Holds one scan result as immutable values: overall status, malware and update flags, threat
 * score, platform and signing details, and findings.
 */
package com.example.security

data class OdinDefenseScanReport(
    val overallStatus: String,
    val malwareClean: Boolean,
    val needsOsOrPatchUpdate: Boolean,
    val threatScore: Int,
    val androidRelease: String,
    val securityPatchLevel: String,
    val apkCertSha256: String,
    val neuronLoadStatus: String,
    val findings: List<OdinDefenseFinding>,
    val pqReportDigestSha3: String,
    val timestampLabel: String,
)
