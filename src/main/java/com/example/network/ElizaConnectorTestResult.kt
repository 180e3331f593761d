/*
 * Holds one connector test outcome: pass flag, optional HTTP status and TLS protocol, latency,
 * digest and detail text.
 */
package com.example.network

data class ElizaConnectorTestResult(
    val id: String,
    val connectorName: String,
    val endpointUrl: String,
    val passed: Boolean,
    val httpStatus: Int?,
    val latencyMs: Long,
    val tlsProtocol: String?,
    val pqResponseDigest: String,
    val detail: String
)
