/*
 * Edits and deletes a single note document at users/{uid}/vaultNotes/{noteId}. Every method
 * follows the same path: check the ids, build the document reference, write with update or delete,
 * then await the returned Task. The outcome is wrapped in a Result. Coroutine cancellation is
 * rethrown. Any other exception goes to handleFirestoreError, along with the best path known at
 * that moment, and comes back as a failure.
 */
package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

// Suspend operations that update, pin, lock and delete a user's vault notes in Firestore.
class ValhallaRepository {
    /**
     * One Firestore instance, made when the repository is constructed, shared by all four methods.
     */
    private val db = FirebaseFirestore.getInstance()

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

}
