package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

// This file is an excerpt of the ValhallaRepository class. It shows the part that saves the
// user's Xonk ledger to Firestore, clamping each value to its allowed range before writing
// and reporting any failure through the Firestore error handler.
//
// Members used here but declared elsewhere in the class:
//   private fun requireUserId(expectedUserId: String): String
class ValhallaRepository(
    private val db: FirebaseFirestore
) {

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
}
