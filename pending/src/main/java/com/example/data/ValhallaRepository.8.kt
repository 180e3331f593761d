/*
 * Reads and writes telemetry events and a per-user profile in Firestore through one repository.
 * The write path cleans and bounds each field, then stores a new document with a server-set
 * creation time. The two observe methods return cold flows that turn live snapshots into app
 * records and use defaults for missing fields. On a stream error they log it and emit an empty
 * list or a default record instead of failing the collector.
 */
package com.example.data

import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Takes the Firestore instance as a parameter so callers can supply their own, and falls back to
 * the shared default instance.
 */
class ValhallaRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    /**
     * Stores one telemetry event in the "telemetryEvents" collection.
     * Text fields are trimmed and shortened, and the counters are clamped to fixed bounds.
     */
    suspend fun logTelemetryEvent(
        userId: String,
        eventKind: String,
        programId: String,
        txSignature: String,
        xonkMicrosDelta: Int,
        usdCents: Int,
        solAmountMilli: Long,
        success: Boolean,
    ): Result<Unit> {
        // Starts as the collection path and becomes the full document path once an id exists, so
        // an error before that is reported against the collection.
        var documentPath = "telemetryEvents"
        return try {
            // Runs inside the try, so anything it throws is reported as a CREATE error and
            // returned as a failure rather than escaping.
            val uid = requireUserId(userId)
            val cleanKind = eventKind.trim()
            // A blank program id becomes "citadel", and longer ids are cut to 40 characters, so a
            // 50-character id keeps its first 40.
            val cleanProgram = programId.trim().ifBlank { "citadel" }.take(40)
            val cleanSig = txSignature.trim().take(128)
            val docRef = db.collection("telemetryEvents").document()
            documentPath = docRef.path

            // The counters are clamped rather than rejected: a usdCents of -5 is stored as 0, and
            // 2,000,000 is stored as 1,000,000.
            docRef.set(
                mapOf(
                    "userId" to uid,
                    "eventKind" to cleanKind,
                    "programId" to cleanProgram,
                    "txSignature" to cleanSig,
                    "xonkMicrosDelta" to xonkMicrosDelta.coerceIn(0, 100_000_000),
                    "usdCents" to usdCents.coerceIn(0, 1_000_000),
                    "solAmountMilli" to solAmountMilli.coerceIn(0L, 10_000_000L),
                    "success" to success,
                    "createdAt" to FieldValue.serverTimestamp(),
                ),
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrows cancellation so a cancelled coroutine stops instead of being turned into a
            // failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, documentPath)
            Result.failure(e)
        }
    }

    /**
     * Runs nothing until it is collected, so the user id check and query happen once for each
     * collector.
     */
    fun observeTelemetryEvents(userId: String, isExecutiveOwner: Boolean): Flow<List<AppTelemetryEvent>> = flow {
        val uid = requireUserId(userId)
        // An executive owner sees up to 200 events from all users, and anyone else sees at most
        // 100 of their own.
        val query = if (isExecutiveOwner) {
            db.collection("telemetryEvents").limit(200)
        } else {
            db.collection("telemetryEvents")
                .whereEqualTo("userId", uid)
                .limit(100)
        }
        emitAll(
            query.snapshots()
                .map { snapshot ->
                    snapshot.documents.mapNotNull { document ->
                        val data = document.data ?: return@mapNotNull null
                        AppTelemetryEvent(
                            id = document.id,
                            userId = data.readString("userId"),
                            eventKind = data.readString("eventKind", "unknown"),
                            programId = data.readString("programId", "citadel"),
                            txSignature = data.readString("txSignature"),
                            xonkMicrosDelta = data.readInt("xonkMicrosDelta"),
                            usdCents = data.readInt("usdCents"),
                            solAmountMilli = data.readLong("solAmountMilli"),
                            success = data.readBoolean("success", default = true),
                            createdAt = data.readTimestamp("createdAt"),
                        )
                    }.sortedByDescending { it.createdAt }
                }
                .catch { error ->
                    if (error is FirebaseFirestoreException) {
                        handleFirestoreError(error, OperationType.LIST, "telemetryEvents")
                    } else {
                        Log.e("RepositoryStream", "Stream error on telemetryEvents where userId==$uid", error)
                    }
                    // Emits one empty list after an error, and the flow then completes, so the
                    // collector gets no more updates.
                    emit(emptyList())
                },
        )
    }

    fun observeDepinProfile(userId: String): Flow<DepinProfileRecord> = flow {
        val uid = requireUserId(userId)
        val path = "users/$uid/depinProfiles/current"
        val docRef = db.collection("users").document(uid)
            .collection("depinProfiles")
            .document("current")
        emitAll(
            docRef.snapshots()
                .map { snapshot ->
                    val data = snapshot.data ?: return@map DepinProfileRecord(userId = uid)
                    DepinProfileRecord(
                        userId = data.readString("userId", uid),
                        dedicatedIp = data.readString("dedicatedIp"),
                        vpnTunnel = data.readString("vpnTunnel"),
                        mobileNode = data.readString("mobileNode"),
                        vpnUserCount = data.readInt("vpnUserCount"),
                        arWearableContact = data.readString("arWearableContact"),
                        arScanCount = data.readInt("arScanCount"),
                        meshRelay = data.readString("meshRelay"),
                        rewardPending = data.readInt("rewardPending"),
                        updatedAt = data.readTimestamp("updatedAt"),
                    )
                }
                .catch { error ->
                    if (error is FirebaseFirestoreException) {
                        handleFirestoreError(error, OperationType.GET, path)
                    } else {
                        Log.e("RepositoryStream", "Stream error on $path", error)
                    }
                    // The fallback record matches the one used when the document is missing, so
                    // collectors handle both cases the same way.
                    emit(DepinProfileRecord(userId = uid))
                },
        )
    }

}
