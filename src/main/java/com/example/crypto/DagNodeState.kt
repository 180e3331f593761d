/*
 * Pairs a DagNodeSpec with hashes, optional latency and verification status.
 */
package com.example.crypto

data class DagNodeState(
    val spec: DagNodeSpec,
    val stateHash: String,
    val pqStateDigest: String,
    val latencyMs: Long?,
    val verified: Boolean,
    val connectorStatus: String
)
