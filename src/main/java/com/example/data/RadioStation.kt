/*
 * Models a radio station kept as a Firestore document; the id prefix separates built-in stations
 * and directory results from other entries.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every field has a default so Firestore can build the object without arguments. Unknown document
 * fields are skipped, the id is filled from the document key, and a null createdAt is set by the
 * server on write.
 */
@IgnoreExtraProperties
data class RadioStation(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val genre: String = "",
    val streamUrl: String = "",
    val country: String = "",
    val countryCode: String = "",
    val language: String = "",
    val codec: String = "",
    val bitrateKbps: Int = 0,
    val votes: Int = 0,
    val isVerifiedLive: Boolean = true,
    @ServerTimestamp
    val createdAt: Timestamp? = null
) {
    /**
     * Returns true if the station is a built-in one.
     */
    fun isBuiltIn(): Boolean = id.startsWith("builtin_")

    /**
     * Returns true if the station is a directory result.
     */
    fun isDirectoryResult(): Boolean = id.startsWith("dir_")
}
