/*
 * Maps a Firestore note document, where every field has a default and unknown document fields are
 * skipped on read.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * The id comes from the document path, not from stored fields, and both timestamps stay null until
 * the server sets them.
 */
@IgnoreExtraProperties
data class VaultNote(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val title: String = "",
    val content: String = "",
    val tag: String = "RUNBOOK",
    val pinned: Boolean = false,
    val locked: Boolean = false,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
