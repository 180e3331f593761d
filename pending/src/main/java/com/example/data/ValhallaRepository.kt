package com.example.data

import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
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
 * Reads and writes note documents stored under users/{uid}/vaultNotes, and every operation first
 * checks the caller's userId against the signed-in account.
 */
class ValhallaRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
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
        // handleFirestoreError with the LIST operation and the collection path.
        emitAll(
            collectionRef.snapshots()
            .map { snapshot -> mapper(snapshot.documents) }
            .catch { e ->
                handleFirestoreError(e, OperationType.LIST, collectionPath)
            }
        )
    }

    /**
     * Pending server timestamps are estimated locally rather than null. Results are ordered pinned
     * first, then by updatedAt newest first: a pinned older note precedes an unpinned newer one.
     */
    fun observeVaultNotes(userId: String): Flow<List<VaultNote>> =
        observeUserCollection(userId, "vaultNotes") { documents ->
            documents.mapNotNull { documentSnapshot ->
                documentSnapshot.toObject<VaultNote>(DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            }.sortedWith(
                compareByDescending<VaultNote> { it.pinned }
                    .thenByDescending { it.updatedAt }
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
}
