/*
 * Decides what a completed swipe on a note row does and whether the swipe is accepted:
 * start-to-end pins, end-to-start deletes, and only an immediate delete returns true.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.VaultNote

class SwipeToDismissHandler(
    val hapticsEnabled: Boolean,
    val haptics: HapticFeedback,
    val onTogglePin: Function1<@ParameterName(name = "note") VaultNote, Unit>,
    val note: VaultNote,
    val isRedacted: Boolean,
    val onDeleteNote: Function1<@ParameterName(name = "id") String, Unit>,
    val context: Context,
    val onSetPrivateUnlocked: Function1<@ParameterName(name = "unlocked") Boolean, Unit>,
    val onShowMessage: Function1<@ParameterName(name = "message") String, Unit>
) : Function1<SwipeToDismissBoxValue, Boolean> {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        return when (value) {
            // Pinning always returns false, so the swipe is refused after onTogglePin runs.
            SwipeToDismissBoxValue.StartToEnd -> {
                if (hapticsEnabled) {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                onTogglePin(note)
                false
            }

            SwipeToDismissBoxValue.EndToStart -> {
                // A redacted note is not deleted here: the delete goes to requestBiometricUnlock
                // as a lambda and false is returned, with no haptic from this branch.
                if (isRedacted) {
                    requestBiometricUnlock(
                        context,
                        hapticsEnabled,
                        haptics,
                        onSetPrivateUnlocked,
                        onShowMessage,
                        "Authenticate with fingerprint to delete this private note.",
                        { onDeleteNote(note.id) })
                    false
                } else {
                    if (hapticsEnabled) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                    onDeleteNote(note.id)
                    // Only this path accepts the swipe, after the haptic and
                    // onDeleteNote(note.id).
                    true
                }
            }

            // Settled needs no action and returns false.
            SwipeToDismissBoxValue.Settled -> false
        }
    }
}
