/*
 * Firestore document model for one message: defaults allow deserialization, the document id fills
 * id, unknown fields are ignored, and a null createdAt is set by the server on write.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class OdinMessage(
    @field:DocumentId
    val id: String = "",
    val userId: String = "",
    val role: String = "user",
    val text: String = "",
    @field:ServerTimestamp
    val createdAt: Timestamp? = null
)
