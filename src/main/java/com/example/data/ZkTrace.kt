/*
 * Firestore document model for a stored proof trace; proofKind stores a ZkProofKind constant name,
 * read back through ZkProofKind.fromRaw, and createdAt is set by the server.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Fields in the stored document that have no matching property are ignored.
 */
@IgnoreExtraProperties
data class ZkTrace(
    @DocumentId val id: String = "",
    val userId: String = "",
    val title: String = "",
    val proofKind: String = ZkProofKind.GROTH16.name,
    val status: String = "VERIFIED",
    val rootHash: String = "",
    val summary: String = "",
    val dagNodeCount: Int = 0,
    @ServerTimestamp val createdAt: Timestamp? = null,
)
