/*
 * Stores and reads a signed-in user's radio stations and edge endpoints in Firestore under
 * users/{uid}. Each write first resolves the owner uid through requireUserId and keeps docPath
 * current so a failure can be reported against the right path. Coroutine cancellation is rethrown;
 * any other exception goes to handleFirestoreError and comes back as Result.failure. Endpoints are
 * read as a live flow, newest first.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await

class ValhallaRepository(private val db: FirebaseFirestore) {
    companion object {
        private const val MAX_LABEL_LENGTH = 60
    }

    suspend fun deleteRadioStation(userId: String, stationId: String): Result<Unit> {
        // Path reported on failure; replaced by the document path once the reference exists.
        var docPath = "users/$userId/radioStations/$stationId"
        return try {
            // All later paths are built from ownerUid, the value requireUserId returns, and not
            // from the raw userId argument.
            val ownerUid = requireUserId(expectedUserId = userId)
            require(stationId.isNotBlank()) { "Station ID must not be blank." }

            val stationRef = db.collection("users")
                .document(ownerUid)
                .collection("radioStations")
                .document(stationId)
            docPath = stationRef.path

            // await suspends until Firestore completes the delete, so a rejected delete lands in
            // the catch below.
            stationRef.delete().await()
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.DELETE, docPath)
            Result.failure(error)
        }
    }

    fun observeEdgeEndpoints(userId: String): Flow<List<EdgeEndpoint>> =
        observeUserCollection(userId = userId, collectionName = "edgeEndpoints") { docs ->
            docs.mapNotNull {
                // ESTIMATE gives a locally estimated createdAt while the server timestamp is still
                // pending, so a just-added endpoint has a value to sort on. mapNotNull drops
                // snapshots that map to null.
                it.toObject(EdgeEndpoint::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }
                .sortedByDescending { it.createdAt }
        }

    suspend fun addEdgeEndpoint(
        userId: String,
        label: String,
        url: String,
        nodeRole: DepinNodeRole = DepinNodeRole.GATEWAY,
        region: String = "global",
        authHeader: DepinAuthHeader = DepinAuthHeader.NONE,
        enabled: Boolean = true
    ): Result<String> {
        // Path reported on failure; replaced by the new document's path once the reference exists.
        var docPath = "users/$userId/edgeEndpoints"
        return try {
            val ownerUid = requireUserId(expectedUserId = userId)
            val cleanLabel = label.trim()
            val cleanUrl = url.trim()
            // A blank or whitespace-only region falls back to "global", e.g. "  " becomes
            // "global".
            val cleanRegion = region.trim().ifEmpty { "global" }

            require(cleanLabel.length in 1..MAX_LABEL_LENGTH) {
                "Endpoint label must be 1 to $MAX_LABEL_LENGTH characters."
            }
            require(cleanUrl.startsWith("https://") && cleanUrl.length in 8..300) {
                "Endpoint URL must start with https:// and be under 300 characters."
            }
            require(cleanRegion.length <= 32) {
                "Region must be 32 characters or fewer."
            }

            // document() with no argument makes a random id locally, so the path and id are known
            // before anything is written.
            val docRef = db.collection("users").document(ownerUid).collection("edgeEndpoints").document()
            docPath = docRef.path

            val endpointData = mapOf(
                "userId" to ownerUid,
                "label" to cleanLabel,
                "url" to cleanUrl,
                "nodeRole" to nodeRole.name,
                "region" to cleanRegion,
                "authHeader" to authHeader.name,
                "enabled" to enabled,
                "createdAt" to FieldValue.serverTimestamp()
            )
            docRef.set(endpointData).await()

            // The caller receives the generated document id.
            Result.success(docRef.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            handleFirestoreError(error, OperationType.CREATE, docPath)
            Result.failure(error)
        }
    }
}
