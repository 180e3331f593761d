/*
 * Applies each emitted profile record to the view model's live relay state, ignoring nulls. The
 * first record, tracked through the shared hydratedProfile flag, merges stored progress into live
 * state. Later records only resync the auto-relay toggle.
 */
package com.example.ui

import com.example.data.DepinProfileRecord
import kotlin.jvm.internal.Ref

class ProfileHydration(
    private val viewModel: ValhallaViewModel,
    private val hydratedProfile: Ref.BooleanRef,
) {
    suspend operator fun invoke(profile: DepinProfileRecord?) {
        if (profile != null) {
            val currentRelay = viewModel._microNodeRelay.value
            val nextAuto = when {
                // An executive owner keeps whatever toggle is live; everyone else follows the
                // profile's opt-in.
                viewModel.isExecutiveOwner() -> currentRelay.autoRelayEnabled
                else -> profile.optedInIdleRelay
            }
            if (!hydratedProfile.element) {
                // First emission: merge persisted progress into the live relay state
                hydratedProfile.element = true
                // Taking the larger value means a stale record never lowers progress: live credits
                // 40 and stored 25 keep 40, while live 0 and stored 25 restore 25.
                viewModel._microNodeRelay.value =
                    currentRelay.copy(
                        autoRelayEnabled = nextAuto,
                        depinCreditsEarned = maxOf(
                            currentRelay.depinCreditsEarned,
                            profile.depinCredits.toInt()
                        ),
                        shardsProcessed = maxOf(
                            currentRelay.shardsProcessed,
                            profile.shardsCompleted
                        )
                    )
            } else if (!viewModel.isExecutiveOwner() &&
                currentRelay.autoRelayEnabled != profile.optedInIdleRelay
            ) {
                viewModel._microNodeRelay.value = currentRelay.copy(
                    autoRelayEnabled = profile.optedInIdleRelay
                )
            }
        }
    }
}
