/*
 * Writes and deletes per-user zkTraces documents in Firestore and streams the single current
 * xonkLedgers document as XonkLedgerRecord values. The suspend write methods validate their input,
 * await the Firestore task, and report the outcome as a Result. Failures go through
 * handleFirestoreError with an operation type and a document path. The observer is a cold Flow, so
 * nothing is read until a collector starts it.
 */
package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

class ValhallaRepository(
    private val db: FirebaseFirestore,
) {

    suspend fun addZkTrace(
        userId: String,
        title: String,
        proofKind: ZkProofKind,
        status: ZkTraceStatus,
        rootHash: String,
        summary: String,
        dagNodeCount: Int,
    ): Result<Unit> {
        // Holds a fallback path for error reporting; it is replaced with the real document path
        // once Firestore generates the ID.
        var docPath = "users/$userId/zkTraces"
        return try {
            val uid = requireUserId(userId)
            val cleanTitle = title.trim()
            val cleanHash = rootHash.trim()
            val cleanSummary = summary.trim()
            // Lengths are checked after trimming, so a title made only of spaces fails as empty.
            require(cleanTitle.isNotEmpty() && cleanTitle.length <= 100) {
                "Title must be 1 to 100 characters."
            }
            require(cleanHash.isNotEmpty() && cleanHash.length <= 128) {
                "Root hash must be 1 to 128 characters."
            }
            require(cleanSummary.length <= 4000) { "Summary must be 4,000 characters or fewer." }
            // Out-of-range counts are clamped, not rejected: 300 becomes 256 and -5 becomes 0.
            val clampedNodes = dagNodeCount.coerceIn(0, 256)
            val docRef = db.collection("users").document(uid).collection("zkTraces").document()
            docPath = docRef.path
            docRef.set(
                mapOf(
                    "userId" to uid,
                    "title" to cleanTitle,
                    "proofKind" to proofKind.name,
                    "status" to status.name,
                    "rootHash" to cleanHash,
                    "summary" to cleanSummary,
                    "dagNodeCount" to clampedNodes,
                    "createdAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled caller is not turned into a failed
            // Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docPath)
            Result.failure(e)
        }
    }

    suspend fun deleteZkTrace(userId: String, traceId: String): Result<Unit> {
        var docPath = "users/$userId/zkTraces/$traceId"
        return try {
            val uid = requireUserId(userId)
            require(traceId.isNotBlank()) { "Trace ID must not be blank." }
            val docRef =
                db.collection("users").document(uid).collection("zkTraces").document(traceId)
            docPath = docRef.path
            docRef.delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, docPath)
            Result.failure(e)
        }
    }

    /**
     * The body runs once per collector, so the user ID check and the snapshot listener happen on
     * each collection, not when this method is called.
     */
    fun observeXonkLedger(userId: String): Flow<XonkLedgerRecord> = flow {
        val uid = requireUserId(userId)
        val path = "users/$uid/xonkLedgers/current"
        val snapshots =
            db.collection("users")
                .document(uid)
                .collection("xonkLedgers")
                .document("current")
                .snapshots()
        val records =
            snapshots
                .map { snapshot -> snapshot.toXonkLedgerRecord() }
                .catch { exception ->
                    // Listener failures are reported instead of terminating the collector.
                    exception.rethrowIfCancelled()
                    // Only errors from the snapshot stream and the mapping step reach here;
                    // exceptions thrown by the downstream collector are not caught.
                    handleFirestoreError(exception, OperationType.LIST, path)
                }
        emitAll(records)
    }

}
