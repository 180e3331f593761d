/*
 * Firestore-mapped endpoint record that stores its node role as a plain name string plus region
 * and auth header settings; unknown stored fields are ignored on read.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class EdgeEndpoint(
    @DocumentId val id: String = "",
    val userId: String = "",
    val label: String = "",
    val url: String = "",
    val nodeRole: String = "GATEWAY",
    val region: String = "global",
    val authHeader: String = "NONE",
    val enabled: Boolean = true,
    @ServerTimestamp val createdAt: Timestamp? = null
) {
    /**
     * An endpoint counts as built-in when its document ID starts with "builtin_".
     */
    val isBuiltIn: Boolean get() = id.startsWith("builtin_")
}
