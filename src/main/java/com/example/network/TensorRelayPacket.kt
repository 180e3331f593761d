/*
 * Immutable record of one relay attempt: stage, endpoint, latency, optional HTTP status, credits
 * earned and whether it was delivered.
 */
package com.example.network

data class TensorRelayPacket(
    val id: String,
    val timestampLabel: String,
    val stage: String,
    val targetEndpoint: String,
    val tensorMflops: Int,
    val shardDigestSha3: String,
    val pqSigShort: String,
    val httpStatus: Int?,
    val latencyMs: Long,
    val depinCreditsEarned: Int,
    val delivered: Boolean,
    val note: String
)
