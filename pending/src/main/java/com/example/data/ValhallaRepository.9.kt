package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await

class ValhallaRepository(
    private val db: FirebaseFirestore
) {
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

}
