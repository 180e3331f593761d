/*
 * Stores and removes encrypted Solana seed backups in Firestore under users/{uid}/solanaBackups,
 * with one document per wallet address. Each suspend function resolves the uid through
 * requireUserId and checks its input inside a try block, then reports the outcome as a Result.
 * Coroutine cancellation is rethrown, and any other exception goes to handleFirestoreError with
 * the attempted path before being returned as a failure.
 */
package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class ValhallaRepository(private val db: FirebaseFirestore) {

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

}
