/*
 * Firestore document model for a user's ledger, with defaults on every field so it can be built
 * with no arguments; Firestore fills id from the document ID and sets null timestamps on write.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fields in the stored document that have no matching property are ignored when mapping.
 */
@IgnoreExtraProperties
data class XonkLedgerRecord(
    @DocumentId val id: String = "",
    val userId: String = "",
    val sessionActive: Boolean = true,
    val dailyCapMicros: Int = 10_000,
    val spentMicrosToday: Int = 0,
    val totalPlayUsdCents: Long = 0L,
    val totalMicrosCredited: Long = 0L,
    val totalSolMilli: Long = 0L,
    val purchaseCount: Int = 0,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
)
