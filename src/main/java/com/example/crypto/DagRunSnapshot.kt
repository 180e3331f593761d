/*
 * Bundles one run's results: root and signature strings, node and connector lists, counts,
 * acyclicity flag and timestamp.
 */
package com.example.crypto

data class DagRunSnapshot(
    val merkleRoot: String,
    val pqMerkleRoot: String,
    val pqSignatureToken: String,
    val nodes: List<DagNodeState>,
    val connectors: List<DagConnectorEdgeState>,
    val edgeCount: Int,
    val verifiedCount: Int,
    val isAcyclic: Boolean,
    val executedAtMillis: Long
)
