/*
 * Writes to and watches Firestore documents under a user's document in the users collection,
 * returning every outcome of a one-off write as a Result instead of throwing. Each write validates
 * its inputs, builds the document reference, awaits the task and passes any failure to
 * handleFirestoreError with the operation type and path. Cancellation is always rethrown.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

class ValhallaRepository {
    private val db: FirebaseFirestore

    suspend fun updateEdgeEndpoint(
        userId: String,
        endpointId: String,
        label: String,
        url: String,
        nodeRole: DepinNodeRole,
        region: String,
        authHeader: DepinAuthHeader,
        enabled: Boolean
    ): Result<Unit> {
        // Starts as a path built from the raw inputs, so a failed requireUserId or require check
        // still reports a readable path.
        var path = "users/$userId/edgeEndpoints/$endpointId"
        return try {
            val uid = requireUserId(userId)
            require(endpointId.isNotBlank()) { "Endpoint ID must not be blank." }
            val cleanLabel = label.trim()
            val cleanUrl = url.trim()
            // A blank region becomes "global", so "  " is stored as "global".
            val cleanRegion = region.trim().ifEmpty { "global" }
            require(cleanLabel.isNotEmpty() && cleanLabel.length <= 60) { "Endpoint label must be 1 to 60 characters." }
            require(cleanUrl.startsWith("https://") && cleanUrl.length in 8..300) { "Endpoint URL must start with https:// and be under 300 characters." }
            require(cleanRegion.length <= 32) { "Region must be 32 characters or fewer." }
            val docRef = db.collection("users").document(uid)
                .collection("edgeEndpoints").document(endpointId)
            // Errors from here on are reported against the resolved document path.
            path = docRef.path
            // Firestore's update changes only these fields and fails if the document does not
            // exist. Enums are stored by name.
            docRef
                .update(
                    mapOf(
                        "label" to cleanLabel,
                        "url" to cleanUrl,
                        "nodeRole" to nodeRole.name,
                        "region" to cleanRegion,
                        "authHeader" to authHeader.name,
                        "enabled" to enabled
                    )
                )
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Validation failures from require also reach here and are logged as UPDATE errors.
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteEdgeEndpoint(userId: String, endpointId: String): Result<Unit> {
        var path = "users/$userId/edgeEndpoints/$endpointId"
        return try {
            val uid = requireUserId(userId)
            require(endpointId.isNotBlank()) { "Endpoint ID must not be blank." }
            val docRef = db.collection("users").document(uid)
                .collection("edgeEndpoints").document(endpointId)
            // Errors from here on are reported against the resolved document path.
            path = docRef.path
            docRef
                .delete()
                .await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    fun observeZkTraces(userId: String): Flow<List<ZkTrace>> {
        // ESTIMATE gives pending server timestamps a local value instead of null, and mapNotNull
        // drops documents that convert to null, before sorting newest first.
        return observeUserCollection(userId, "zkTraces") { documents ->
            documents.mapNotNull { snapshot ->
                snapshot.toObject(ZkTrace::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }.sortedByDescending { it.createdAt }
        }
    }

}
