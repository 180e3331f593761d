/*
 * Stores and streams two per-user Firestore subcollections under users/{userId}: chat messages
 * with a user or model role, and radio stations. The observe methods pass a collection name and a
 * companion mapper to observeUserCollection, and the mappers turn snapshots into sorted lists. The
 * write methods trim and check their inputs, then set a new auto-ID document with a server
 * timestamp and await it. Failures go to handleFirestoreError with an operation type and path and
 * come back as Result.failure, while coroutine cancellation is rethrown.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await

class ValhallaRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
) {
    fun observeOdinMessages(userId: String): Flow<List<OdinMessage>> {
        return observeUserCollection(
            userId = userId,
            collectionName = ODIN_MESSAGES_COLLECTION,
            mapper = ::toOdinMessages
        )
    }

    suspend fun addOdinMessage(
        userId: String,
        role: String,
        text: String,
    ): Result<Unit> {
        // The path starts at collection level so that a failed check, thrown before any document
        // exists, is still reported with a path.
        var docPath = "$USERS_COLLECTION/$userId/$ODIN_MESSAGES_COLLECTION"
        return try {
            val verifiedUserId = requireUserId(userId)
            require(role == "user" || role == "model") { "Invalid role: $role" }
            val cleanText = text.trim()
            // Length is checked after trimming, so "   " fails and 12,000 characters wrapped in
            // spaces passes.
            require(cleanText.isNotEmpty() && cleanText.length <= 12_000) { "Message length must be between 1 and 12,000 characters." }
            val document = db.collection(USERS_COLLECTION)
                .document(verifiedUserId)
                .collection(ODIN_MESSAGES_COLLECTION)
                .document()
            // From here on, errors are reported against the new document's path.
            docPath = document.path
            // createdAt stays pending until the server fills it in, so the mappers read it with an
            // estimated timestamp in the meantime.
            document.set(
                mapOf(
                    "userId" to verifiedUserId,
                    "role" to role,
                    "text" to cleanText,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docPath)
            Result.failure(e)
        }
    }

    suspend fun clearOdinMessages(
        userId: String,
        messageIds: List<String>,
    ): Result<Unit> {
        val collectionPath = "$USERS_COLLECTION/$userId/$ODIN_MESSAGES_COLLECTION"
        return try {
            val verifiedUserId = requireUserId(userId)
            // After the user ID check, an empty list returns success without building or
            // committing a batch.
            if (messageIds.isEmpty()) return Result.success(Unit)

            val batch = db.batch()
            val collection = db.collection(USERS_COLLECTION)
                .document(verifiedUserId)
                .collection(ODIN_MESSAGES_COLLECTION)
            // Blank IDs are dropped because they cannot name a document. If every ID is blank, an
            // empty batch is still committed.
            messageIds
                .filter { it.isNotBlank() }
                .forEach { id -> batch.delete(collection.document(id)) }
            // A Firestore batch commits atomically, so either all of the deletes land or none do.
            batch.commit().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Delete errors always report the collection path, not a single message's document.
            handleFirestoreError(e, OperationType.DELETE, collectionPath)
            Result.failure(e)
        }
    }

    fun observeRadioStations(userId: String): Flow<List<RadioStation>> {
        return observeUserCollection(
            userId = userId,
            collectionName = RADIO_STATIONS_COLLECTION,
            mapper = ::toRadioStations
        )
    }

    suspend fun addRadioStation(
        userId: String,
        name: String,
        genre: String,
        streamUrl: String,
    ): Result<Unit> {
        var docPath = "$USERS_COLLECTION/$userId/$RADIO_STATIONS_COLLECTION"
        return try {
            val verifiedUserId = requireUserId(userId)
            val cleanName = name.trim()
            // An empty genre after trimming becomes "Custom Stream", and that default is then
            // checked by the 40-character rule.
            val cleanGenre = genre.trim().ifEmpty { "Custom Stream" }
            val cleanUrl = streamUrl.trim()
            require(cleanName.isNotEmpty() && cleanName.length <= 80) { "Station name must be 1 to 80 characters." }
            require(cleanGenre.length <= 40) { "Genre must be 40 characters or fewer." }
            require(cleanUrl.startsWith("https://") && cleanUrl.length in 8..300) { "Stream URL must start with https:// and be under 300 characters." }
            val document = db.collection(USERS_COLLECTION)
                .document(verifiedUserId)
                .collection(RADIO_STATIONS_COLLECTION)
                .document()
            // From here on, errors are reported against the new document's path.
            docPath = document.path
            document.set(
                mapOf(
                    "userId" to verifiedUserId,
                    "name" to cleanName,
                    "genre" to cleanGenre,
                    "streamUrl" to cleanUrl,
                    "createdAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docPath)
            Result.failure(e)
        }
    }

    private companion object {
        const val USERS_COLLECTION = "users"
        const val ODIN_MESSAGES_COLLECTION = "odinMessages"
        const val RADIO_STATIONS_COLLECTION = "radioStations"

        /**
         * mapNotNull drops snapshots that toObject maps to null, and the list is sorted oldest
         * first. A missing createdAt counts as Long.MIN_VALUE, so that message sorts to the front.
         */
        fun toOdinMessages(docs: List<DocumentSnapshot>): List<OdinMessage> {
            return docs.mapNotNull { doc ->
                doc.toObject(OdinMessage::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }.sortedBy { it.createdAt?.toDate()?.time ?: Long.MIN_VALUE }
        }

        /**
         * Stations are sorted newest first, so any station without createdAt, counted as
         * Long.MIN_VALUE, falls to the end.
         */
        fun toRadioStations(docs: List<DocumentSnapshot>): List<RadioStation> {
            return docs.mapNotNull { doc ->
                doc.toObject(RadioStation::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }.sortedByDescending { it.createdAt?.toDate()?.time ?: Long.MIN_VALUE }
        }
    }
}
