/*
 * Flips a vault note's lock flag in the repository and reports the outcome as an action message.
 */
package com.example.ui

import com.example.data.VaultNote

internal suspend fun ValhallaViewModel.applyLockToggle(note: VaultNote) {
    // Computed once so the repository call and the message agree on the new state.
    val nextLocked = !note.locked
    repository.toggleLockVaultNote(currentUserId, note.id, nextLocked)
        .onSuccess {
            _actionMessage.value = if (nextLocked) "Note protected with biometric fingerprint lock." else "Biometric lock removed from note."
        }
        .onFailure { error ->
            _actionMessage.value = error.localizedMessage ?: "Unable to update biometric lock state."
        }
}
