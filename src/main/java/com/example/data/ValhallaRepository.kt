/*
 * The app's Firestore data, one repository for all of it: a signed-in user's vault notes, Odin
 * chat, radio stations, edge endpoints, ZK traces, XONK ledger, DePIN profile and Solana wallet
 * backups under users/{uid}, and the telemetry events of every user in telemetryEvents. Every
 * operation first checks the caller's userId against the signed-in account. Writes return a
 * Result (cancellation is rethrown; any other failure goes to handleFirestoreError with its
 * operation type and path); the observe methods return cold flows of live snapshots.
 */
package com.example.data

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.snapshots
import com.google.firebase.firestore.toObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Takes the Firestore instance as a parameter so callers can supply their own, and falls back to
 * the shared default instance. [auth] is the sign-in state every operation checks against.
 */
class ValhallaRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    internal val auth: FirebaseAuth = Firebase.auth,
) {

    /**
     * Throws IllegalStateException when nobody is signed in, or when the passed id differs from
     * the current uid, so a stale id cannot reach another user's path.
     */
    private fun requireUserId(expectedUserId: String): String {
        val activeUserId = auth.currentUser?.uid
            ?: error("User must be signed in with Google before accessing Firestore.")
        check(activeUserId == expectedUserId) {
            "Signed-in user changed; refusing cross-user operation."
        }
        return activeUserId
    }

    private fun <T> observeUserCollection(
        userId: String,
        collectionName: String,
        mapper: (List<DocumentSnapshot>) -> List<T>
    ): Flow<List<T>> = flow {
        // This runs when collection starts, outside the inner catch below, so a sign-in mismatch
        // is thrown straight to the collector.
        val activeUserId = requireUserId(userId)
        val collectionPath = "users/$activeUserId/$collectionName"
        val collectionRef = db.collection("users")
            .document(activeUserId)
            .collection(collectionName)

        // Each snapshot re-emits the whole mapped list; listener errors are passed to
        // handleFirestoreError with the LIST operation and the collection path, then rethrown.
        emitAll(
            collectionRef.snapshots()
            .map { snapshot -> mapper(snapshot.documents) }
            .catch { e ->
                reportAndRethrow(e, activeUserId, OperationType.LIST, collectionPath)
            }
        )
    }

    /**
     * Finds the Firestore cause of a stream error and reports it while the same user is signed
     * in: reporting is skipped after a sign-out or a user switch, and for a Throwable that is not
     * an Exception and has no Firestore cause. The original error is rethrown, never the
     * unwrapped cause, so the collector sees the flow fail.
     */
    private fun reportAndRethrow(error: Throwable, uid: String, operationType: OperationType, path: String): Nothing {
        // Walks the cause chain from error and keeps the first FirebaseFirestoreException it
        // finds.
        val firestoreError = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A cancellation with no Firestore cause is rethrown without being reported.
        if (firestoreError == null) error.rethrowIfCancelled()
        val toLog = firestoreError ?: error as? Exception
        if (toLog != null && auth.currentUser?.uid == uid) {
            handleFirestoreError(toLog, operationType, path)
        }
        throw error
    }

    /**
     * Pending server timestamps are estimated locally rather than null. Results are ordered pinned
     * first, then by updatedAt newest first: a pinned older note precedes an unpinned newer one.
     * Only whole seconds are compared, so notes updated within the same second stay tied, and a
     * note without updatedAt counts as Long.MAX_VALUE, so it comes first.
     */
    fun observeVaultNotes(userId: String): Flow<List<VaultNote>> =
        observeUserCollection(userId, "vaultNotes") { documents ->
            documents.mapNotNull { documentSnapshot ->
                documentSnapshot.toObject<VaultNote>(DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }.sortedWith(
                compareByDescending<VaultNote> { it.pinned }
                    .thenByDescending { it.updatedAt?.seconds ?: Long.MAX_VALUE }
            )
        }

    suspend fun createVaultNote(
        userId: String,
        title: String,
        content: String,
        tag: NoteTag,
        pinned: Boolean = false,
        locked: Boolean = false
    ): Result<Unit> {
        // Path used for error reporting; narrowed to the new document once it exists.
        var collectionPathLog = "users/$userId/vaultNotes"
        return try {
            val activeUserId = requireUserId(userId)
            val cleanTitle = title.trim()
            // For example, "  Hi  " trims to length 2 and passes, but a blank title trims to 0 and
            // fails here, before any document is made.
            require(cleanTitle.length in 1..120) { "Title must be between 1 and 120 characters." }
            val cleanContent = content.trim()
            require(cleanContent.length <= 10000) { "Content must be 10,000 characters or fewer." }
            // document() with no argument makes a random id on the client, so the path is known
            // before anything is written.
            val docRef = db.collection("users")
                .document(activeUserId)
                .collection("vaultNotes")
                .document()
            // From here on, failures are reported against the exact document path, not the
            // collection.
            collectionPathLog = docRef.path
            // Both timestamps are filled in by the server at write time, and the tag is stored by
            // enum name.
            val payload = mapOf(
                "userId" to activeUserId,
                "title" to cleanTitle,
                "content" to cleanContent,
                "tag" to tag.name,
                "pinned" to pinned,
                "locked" to locked,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            docRef.set(payload).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of becoming a failed
            // Result.
            throw e
        } catch (e: Exception) {
            // Validation and sign-in errors land here too and are returned as failures.
            handleFirestoreError(e, OperationType.CREATE, collectionPathLog)
            Result.failure(e)
        }
    }

    /*
     * Edits and deletes a single note document at users/{uid}/vaultNotes/{noteId}. Every method
     * follows the same path: check the ids, build the document reference, write with update or delete,
     * then await the returned Task. The outcome is wrapped in a Result. Coroutine cancellation is
     * rethrown. Any other exception goes to handleFirestoreError, along with the best path known at
     * that moment, and comes back as a failure.
     */
    suspend fun updateVaultNote(
        userId: String,
        noteId: String,
        title: String,
        content: String,
        tag: NoteTag,
        isPinned: Boolean,
        isLocked: Boolean
    ): Result<Unit> {
        // Set from the raw arguments first so the error handler still gets a path if validation
        // throws before the reference exists. It is replaced with docRef.path once that reference
        // is built.
        var path = "users/$userId/vaultNotes/$noteId"
        return try {
            val safeUid = requireUserId(userId)
            require(noteId.isNotBlank()) { "Note ID must not be blank." }
            val cleanTitle = title.trim()
            // The length is checked after trimming: "  a  " becomes "a" (length 1) and passes,
            // while an all-space title trims to "" and fails. A failed require throws
            // IllegalArgumentException, which the generic catch below returns as a failure.
            require(cleanTitle.length in 1..120) { "Title must be between 1 and 120 characters." }
            val cleanContent = content.trim()
            require(cleanContent.length <= 10_000) { "Content must be 10,000 characters or fewer." }
            val docRef = db.collection("users").document(safeUid).collection("vaultNotes").document(noteId)
            path = docRef.path
            // update, unlike set, fails when the document does not exist. The tag is stored by its
            // enum name, and updatedAt is stamped by the server rather than the device clock.
            docRef.update(
                mapOf(
                    "title" to cleanTitle,
                    "content" to cleanContent,
                    "tag" to tag.name,
                    "pinned" to isPinned,
                    "locked" to isLocked,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this branch the generic
            // catch would turn cancellation into an ordinary failure.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Writes only pinned and updatedAt, so the title, content, tag and locked fields stay
     * untouched.
     */
    suspend fun togglePinVaultNote(userId: String, noteId: String, isPinned: Boolean): Result<Unit> {
        var path = "users/$userId/vaultNotes/$noteId"
        return try {
            val safeUid = requireUserId(userId)
            require(noteId.isNotBlank()) { "Note ID must not be blank." }
            val docRef = db.collection("users").document(safeUid).collection("vaultNotes").document(noteId)
            path = docRef.path
            docRef.update(
                mapOf(
                    "pinned" to isPinned,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    /**
     * Writes only locked and updatedAt, leaving every other field as stored.
     */
    suspend fun toggleLockVaultNote(userId: String, noteId: String, isLocked: Boolean): Result<Unit> {
        var path = "users/$userId/vaultNotes/$noteId"
        return try {
            val safeUid = requireUserId(userId)
            require(noteId.isNotBlank()) { "Note ID must not be blank." }
            val docRef = db.collection("users").document(safeUid).collection("vaultNotes").document(noteId)
            path = docRef.path
            docRef.update(
                mapOf(
                    "locked" to isLocked,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
            ).await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteVaultNote(userId: String, noteId: String): Result<Unit> {
        var path = "users/$userId/vaultNotes/$noteId"
        return try {
            val safeUid = requireUserId(userId)
            require(noteId.isNotBlank()) { "Note ID must not be blank." }
            val docRef = db.collection("users").document(safeUid).collection("vaultNotes").document(noteId)
            path = docRef.path
            // Firestore completes a delete successfully even when the document is already gone.
            docRef.delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    /*
     * Stores and streams two per-user Firestore subcollections under users/{userId}: chat messages
     * with a user or model role, and radio stations. The observe methods pass a collection name and a
     * companion mapper to observeUserCollection, and the mappers turn snapshots into sorted lists. The
     * write methods trim and check their inputs, then set a new auto-ID document with a server
     * timestamp and await it. Failures go to handleFirestoreError with an operation type and path and
     * come back as Result.failure, while coroutine cancellation is rethrown.
     */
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

    /*
     * Stores and reads a signed-in user's radio stations and edge endpoints in Firestore under
     * users/{uid}. Each write first resolves the owner uid through requireUserId and keeps docPath
     * current so a failure can be reported against the right path. Coroutine cancellation is rethrown;
     * any other exception goes to handleFirestoreError and comes back as Result.failure. Endpoints are
     * read as a live flow, newest first.
     */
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

    /*
     * Writes to and watches Firestore documents under a user's document in the users collection,
     * returning every outcome of a one-off write as a Result instead of throwing. Each write validates
     * its inputs, builds the document reference, awaits the task and passes any failure to
     * handleFirestoreError with the operation type and path. Cancellation is always rethrown.
     */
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
            require(cleanLabel.isNotEmpty() && cleanLabel.length <= MAX_LABEL_LENGTH) { "Endpoint label must be 1 to 60 characters." }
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
        // drops documents that convert to null, before sorting newest first by creation second
        // alone; a trace without createdAt counts as Long.MAX_VALUE, so it comes first.
        return observeUserCollection(userId, "zkTraces") { documents ->
            documents.mapNotNull { snapshot ->
                snapshot.toObject(ZkTrace::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }.sortedByDescending { it.createdAt?.seconds ?: Long.MAX_VALUE }
        }
    }

    /*
     * Writes and deletes per-user zkTraces documents in Firestore and streams the single current
     * xonkLedgers document as XonkLedgerRecord values. The suspend write methods validate their input,
     * await the Firestore task, and report the outcome as a Result. Failures go through
     * handleFirestoreError with an operation type and a document path. The observer is a cold Flow, so
     * nothing is read until a collector starts it.
     */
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
     * each collection, not when this method is called. It emits null while the ledger document
     * does not exist.
     */
    fun observeXonkLedger(userId: String): Flow<XonkLedgerRecord?> = flow {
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
                    // Listener failures are reported, only for the observed user, and then
                    // rethrown, so the flow still fails.
                    // Only errors from the snapshot stream and the mapping step reach here;
                    // exceptions thrown by the downstream collector are not caught.
                    reportAndRethrow(exception, uid, OperationType.GET, path)
                }
        emitAll(records)
    }

    /**
     * Saves the user's Xonk ledger to Firestore, clamping each value to its allowed range before
     * writing and reporting any failure through the Firestore error handler.
     */
    suspend fun saveXonkLedger(
        userId: String,
        sessionActive: Boolean,
        dailyCapMicros: Int,
        spentMicrosToday: Int,
        totalPlayUsdCents: Long,
        totalMicrosCredited: Long,
        totalSolMilli: Long,
        purchaseCount: Int
    ): Result<Unit> {
        val path = "users/$userId/xonkLedgers/current"
        return try {
            val authenticatedUid = requireUserId(userId)
            val ref = db.collection("users").document(authenticatedUid)
                .collection("xonkLedgers").document("current")

            val existingDoc = ref.get().await()
            val safeDailyCap = dailyCapMicros.coerceIn(0, 100000000)
            val safeSpentMicros = spentMicrosToday.coerceIn(0, 100000000)
            val safeTotalPlayUsdCents = totalPlayUsdCents.coerceIn(0L, 10000000L)
            val safeTotalMicrosCredited = totalMicrosCredited.coerceIn(0L, 1000000000L)
            val safeTotalSolMilli = totalSolMilli.coerceIn(0L, 10000000L)
            val safePurchaseCount = purchaseCount.coerceIn(0, 100000)

            if (!existingDoc.exists()) {
                val initialData = mapOf(
                    "userId" to authenticatedUid,
                    "sessionActive" to sessionActive,
                    "dailyCapMicros" to safeDailyCap,
                    "spentMicrosToday" to safeSpentMicros,
                    "totalPlayUsdCents" to safeTotalPlayUsdCents,
                    "totalMicrosCredited" to safeTotalMicrosCredited,
                    "totalSolMilli" to safeTotalSolMilli,
                    "purchaseCount" to safePurchaseCount,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                ref.set(initialData).await()
            } else {
                val updates = mapOf(
                    "sessionActive" to sessionActive,
                    "dailyCapMicros" to safeDailyCap,
                    "spentMicrosToday" to safeSpentMicros,
                    "totalPlayUsdCents" to safeTotalPlayUsdCents,
                    "totalMicrosCredited" to safeTotalMicrosCredited,
                    "totalSolMilli" to safeTotalSolMilli,
                    "purchaseCount" to safePurchaseCount,
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                ref.update(updates).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /*
     * Reads and writes telemetry events and a per-user profile in Firestore through one repository.
     * The write path cleans and bounds each field, then stores a new document with a server-set
     * creation time. The two observe methods return cold flows that turn live snapshots into app
     * records and use defaults for missing fields. On a stream error they log it and emit an empty
     * list or a default record instead of failing the collector.
     */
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
                        // Newest first by createdAt seconds; an event without createdAt (its
                        // server time still pending) counts as Long.MAX_VALUE, so it comes first.
                    }.sortedByDescending { it.createdAt?.seconds ?: Long.MAX_VALUE }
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
        // A missing document, and any field the document lacks, read as this default record.
        val fallback = DepinProfileRecord(userId = uid)
        emitAll(
            docRef.snapshots()
                .map { snapshot ->
                    val data = snapshot.data ?: return@map fallback
                    DepinProfileRecord(
                        id = snapshot.id,
                        userId = data.readString("userId", uid),
                        onboardingComplete = data.readBoolean("onboardingComplete", default = fallback.onboardingComplete),
                        phoneOnlyMode = data.readBoolean("phoneOnlyMode", default = fallback.phoneOnlyMode),
                        optedInIdleRelay = data.readBoolean("optedInIdleRelay", default = fallback.optedInIdleRelay),
                        acceptedTermsVersion = data.readString("acceptedTermsVersion"),
                        currentEpoch = data.readInt("currentEpoch", fallback.currentEpoch),
                        epochPoints = data.readLong("epochPoints"),
                        pointsSpent = data.readLong("pointsSpent"),
                        depinCredits = data.readLong("depinCredits"),
                        shardsCompleted = data.readInt("shardsCompleted"),
                        powerMultiplierPct = data.readInt("powerMultiplierPct", fallback.powerMultiplierPct),
                        entertainmentBotName = data.readString("entertainmentBotName", fallback.entertainmentBotName),
                        entertainmentBotStyle = data.readString("entertainmentBotStyle", fallback.entertainmentBotStyle),
                        createdAt = data.readTimestamp("createdAt"),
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
                    emit(fallback)
                },
        )
    }

    suspend fun saveDepinProfile(profile: DepinProfileRecord): Result<Unit> {
        val path = "users/${profile.userId}/depinProfiles/current"
        return try {
            val userId = requireUserId(profile.userId)
            val doc = db.collection("users")
                .document(userId)
                .collection("depinProfiles")
                .document("current")
            val existingDoc: DocumentSnapshot = doc.get().await()
            val cleanVersion = profile.acceptedTermsVersion.trim().take(32)
            val cleanBotName = profile.entertainmentBotName.trim().ifBlank { "Odin Companion" }.take(40)
            val cleanBotStyle = profile.entertainmentBotStyle.trim().ifBlank {
                "Witty Norse AI companion for trivia, sci-fi stories, music lore, and creative brainstorming."
            }.take(240)
            val currentEpochClean = profile.currentEpoch.coerceIn(1, 10000)
            val pointsClean = profile.epochPoints.coerceIn(0L, 1_000_000_000L)
            val pointsSpentClean = profile.pointsSpent.coerceIn(0L, pointsClean)
            val creditsClean = profile.depinCredits.coerceIn(0L, 1_000_000_000L)
            val shardsClean = profile.shardsCompleted.coerceIn(0, 10_000_000)
            val multClean = profile.powerMultiplierPct.coerceIn(100, 5000)

            if (!existingDoc.exists()) {
                doc.set(
                    mapOf(
                        "userId" to userId,
                        "onboardingComplete" to profile.onboardingComplete,
                        "phoneOnlyMode" to profile.phoneOnlyMode,
                        "optedInIdleRelay" to profile.optedInIdleRelay,
                        "acceptedTermsVersion" to cleanVersion,
                        "currentEpoch" to currentEpochClean,
                        "epochPoints" to pointsClean,
                        "pointsSpent" to pointsSpentClean,
                        "depinCredits" to creditsClean,
                        "shardsCompleted" to shardsClean,
                        "powerMultiplierPct" to multClean,
                        "entertainmentBotName" to cleanBotName,
                        "entertainmentBotStyle" to cleanBotStyle,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            } else {
                doc.update(
                    mapOf(
                        "onboardingComplete" to profile.onboardingComplete,
                        "phoneOnlyMode" to profile.phoneOnlyMode,
                        "optedInIdleRelay" to profile.optedInIdleRelay,
                        "acceptedTermsVersion" to cleanVersion,
                        "currentEpoch" to currentEpochClean,
                        "epochPoints" to pointsClean,
                        "pointsSpent" to pointsSpentClean,
                        "depinCredits" to creditsClean,
                        "shardsCompleted" to shardsClean,
                        "powerMultiplierPct" to multClean,
                        "entertainmentBotName" to cleanBotName,
                        "entertainmentBotStyle" to cleanBotStyle,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }


    fun observeSolanaBackups(userId: String): Flow<List<SolanaWalletBackup>> = observeUserCollection(userId, "solanaBackups") { docs ->
        docs.mapNotNull {
            it.toObject(SolanaWalletBackup::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }
            .sortedByDescending { it.createdAt }
    }

    /*
     * Stores and removes encrypted Solana seed backups in Firestore under users/{uid}/solanaBackups,
     * with one document per wallet address. Each suspend function resolves the uid through
     * requireUserId and checks its input inside a try block, then reports the outcome as a Result.
     * Coroutine cancellation is rethrown, and any other exception goes to handleFirestoreError with
     * the attempted path before being returned as a failure.
     */
    // ==========================================
    // Solana Cloud Backups
    // ==========================================

    suspend fun saveSolanaBackup(
        userId: String,
        address: String,
        label: String,
        encryptedSeedB64: String,
        saltB64: String,
        ivB64: String,
        kdfIterations: Int
    ): Result<Unit> {
        val cleanAddress = address.trim()
        // The path is built before the try block so the error handler can still receive it when
        // validation throws.
        val path = "users/${userId}/solanaBackups/$cleanAddress"

        return try {
            val authenticatedUid = requireUserId(userId)

            require(cleanAddress.length in 32..64) { "Invalid Solana address for cloud backup." }
            val base58Regex = Regex("^[1-9A-HJ-NP-Za-km-z]{32,64}$")
            require(base58Regex.matches(cleanAddress)) { "Invalid Solana address for cloud backup." }

            // A blank label falls back to the default name, and a longer label is cut to its first
            // 60 characters.
            val cleanLabel = label.trim().takeIf { it.isNotBlank() }?.take(60) ?: "Valhalla Treasury"
            require(encryptedSeedB64.length in 16..512) { "Invalid encrypted seed payload." }
            require(saltB64.length in 16..128) { "Invalid salt payload." }
            require(ivB64.length in 12..64) { "Invalid IV payload." }

            // Out-of-range counts are clamped rather than rejected, so 50_000 becomes 100_000 and
            // 1_000_000 becomes 600_000.
            val boundedIterations = kdfIterations.coerceIn(100_000, 600_000)

            val backupRef = db.collection("users").document(authenticatedUid).collection("solanaBackups").document(cleanAddress)

            // This read decides between set and update, so an existing backup keeps its original
            // userId, address and createdAt.
            val isNew = backupRef.get().await().let { !it.exists() }

            val updates = mutableMapOf<String, Any>(
                "label" to cleanLabel,
                "encryptedSeedB64" to encryptedSeedB64,
                "saltB64" to saltB64,
                "ivB64" to ivB64,
                "kdfIterations" to boundedIterations,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // Owner, address and creation time are written only when the backup is first created
            if (isNew) {
                updates["userId"] = authenticatedUid
                updates["address"] = cleanAddress
                updates["createdAt"] = FieldValue.serverTimestamp()
                backupRef.set(updates).await()
            } else {
                backupRef.update(updates).await()
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being turned into a failed Result.
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    suspend fun deleteSolanaBackup(userId: String, backupId: String): Result<Unit> {
        val targetBackupId = backupId.trim()
        val path = "users/${userId}/solanaBackups/$targetBackupId"
        return try {
            val authenticatedUid = requireUserId(userId)
            require(targetBackupId.isNotBlank()) { "Backup ID must not be blank." }
            // The document comes from the uid returned by requireUserId, not from the raw userId
            // argument.
            db.collection("users").document(authenticatedUid).collection("solanaBackups").document(targetBackupId).delete().await()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.DELETE, path)
            Result.failure(e)
        }
    }

    private companion object {
        const val USERS_COLLECTION = "users"
        const val ODIN_MESSAGES_COLLECTION = "odinMessages"
        const val RADIO_STATIONS_COLLECTION = "radioStations"
        const val MAX_LABEL_LENGTH = 60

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

/**
 * The ledger in this snapshot, or null when the document does not exist. ESTIMATE fills pending
 * server timestamps with a local estimate instead of null.
 */
private fun DocumentSnapshot.toXonkLedgerRecord(): XonkLedgerRecord? =
    if (!exists()) null else toObject(XonkLedgerRecord::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)

/**
 * Rethrows a coroutine cancellation, so a stream's error handling never swallows one.
 */
private fun Throwable.rethrowIfCancelled() {
    if (this is CancellationException) throw this
}

/** The text field [key], or [default] when it is missing or not text. */
private fun Map<String, Any?>.readString(key: String, default: String = ""): String = get(key) as? String ?: default

/** The whole-number field [key] as an Int (Firestore keeps it as a Long), or [default]. */
private fun Map<String, Any?>.readInt(key: String, default: Int = 0): Int = (get(key) as? Number)?.toInt() ?: default

/** The whole-number field [key], or [default] when it is missing or not a number. */
private fun Map<String, Any?>.readLong(key: String, default: Long = 0L): Long = (get(key) as? Number)?.toLong() ?: default

/** The true/false field [key], or [default] when it is missing or not a Boolean. */
private fun Map<String, Any?>.readBoolean(key: String, default: Boolean): Boolean = get(key) as? Boolean ?: default

/** The timestamp field [key], or null when it is missing (or its server time is still pending). */
private fun Map<String, Any?>.readTimestamp(key: String): Timestamp? = get(key) as? Timestamp
