/*
 * Opens a VaultNote in the editor when invoked as a no-argument function. Opening writes the note
 * into editingNote before setting showEditorDialog, and the caller shares both state holders, so
 * the dialog finds its note already set.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.example.data.VaultNote

private class VaultNoteOpenAction(private val isRedacted: Boolean, private val note: VaultNote,
    private val editingNote: MutableState<VaultNote?>,
    private val showEditorDialog: MutableState<Boolean>,
    private val context: Context,
    private val hapticsEnabled: Boolean,
    private val haptics: HapticFeedback,
    private val onSetPrivateUnlocked: (Boolean) -> Unit,
    private val onShowMessage: (String) -> Unit,
) : () -> Unit {
    // Redacted notes require a biometric unlock before the editor opens.
    override fun invoke() {
            if (isRedacted) {
                // The prompt names the note title. The trailing lambda repeats the two writes of
                // the other branch, so a redacted note reaches the editor only if that callback
                // runs.
                requestBiometricUnlock(
                    context,
                    hapticsEnabled,
                    haptics,
                    onSetPrivateUnlocked,
                    onShowMessage,
                    "Authenticate with fingerprint to open \"${note.title}\".",
                ) {
                    editingNote.value = note
                    showEditorDialog.value = true
                }
            } else {
                editingNote.value = note
                showEditorDialog.value = true
            }
        }
}
