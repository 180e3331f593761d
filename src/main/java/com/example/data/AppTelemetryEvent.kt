/*
 * Firestore model of one telemetry event, with a default on every field so it can be deserialized.
 */
package com.example.data

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are skipped on read, id is filled from the document path, and a null
 * createdAt is set by the server on write.
 */
@IgnoreExtraProperties
data class AppTelemetryEvent(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val eventKind: String = "",
    val programId: String = "",
    val txSignature: String = "",
    val xonkMicrosDelta: Int = 0,
    val usdCents: Int = 0,
    val solAmountMilli: Long = 0,
    val success: Boolean = true,
    @ServerTimestamp
    val createdAt: com.google.firebase.Timestamp? = null
)
