/*
 * Immutable description of a node: layer, lane fraction, nullable endpointId and parent ids.
 */
package com.example.crypto

data class DagNodeSpec(
    val id: String,
    val label: String,
    val layer: Int,
    val laneFraction: Float,
    val endpointId: String?,
    val parents: List<String>,
    val role: String,
    val jobTitle: String,
    val channelName: String
)
