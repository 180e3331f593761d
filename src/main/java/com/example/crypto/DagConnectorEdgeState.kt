/*
 * Immutable value for one connector edge from fromId to toId; latencyMs may be null.
 */
package com.example.crypto

data class DagConnectorEdgeState(
    val id: String,
    val fromId: String,
    val toId: String,
    val fromLabel: String,
    val toLabel: String,
    val channelName: String,
    val active: Boolean,
    val latencyMs: Long?,
    val pqEdgeDigest: String
)
