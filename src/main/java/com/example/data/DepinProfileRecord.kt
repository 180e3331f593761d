/*
 * Firestore-mapped user profile holding onboarding flags, epoch point counters, credits and
 * companion bot settings, plus display values derived from the stored counters. Every field has a
 * default, so Firestore can build it through the no-argument constructor.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp
import java.util.Locale

@IgnoreExtraProperties
data class DepinProfileRecord(
    @DocumentId val id: String = "",
    val userId: String = "",
    val onboardingComplete: Boolean = false,
    val phoneOnlyMode: Boolean = true,
    val optedInIdleRelay: Boolean = false,
    val acceptedTermsVersion: String = "",
    val currentEpoch: Int = 1,
    val epochPoints: Long = 0L,
    val pointsSpent: Long = 0L,
    val depinCredits: Long = 0L,
    val shardsCompleted: Int = 0,
    val powerMultiplierPct: Int = 100,
    val entertainmentBotName: String = "Odin Companion",
    val entertainmentBotStyle: String = "Witty Norse AI companion for trivia, sci-fi stories, music lore, and creative brainstorming.",
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
) {
    /**
     * Never negative: with 20 earned and 30 spent it returns 0 rather than -10.
     */
    val availablePoints: Long get() = (epochPoints - pointsSpent).coerceAtLeast(0L)
    /**
     * Progress within the current block of 100 points, e.g. 250 gives 0.5; a negative remainder is
     * clamped to 0.
     */
    val epochProgressPct: Float get() = ((epochPoints % 100L).toFloat() / 100f).coerceIn(0f, 1f)
    /**
     * Locale.US keeps the dot as the decimal separator, so 125 formats as "1.25x".
     */
    val powerMultiplierLabel: String get() = String.format(Locale.US, "%.2fx", powerMultiplierPct / 100.0)
}
