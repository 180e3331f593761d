/*
 * Binds onToggleLock to one note as a no-argument callback that forwards it.
 */
package com.example.ui.screens

import com.example.data.VaultNote

private class VaultNoteToggleLockAction(private val onToggleLock: (VaultNote) -> Unit,
    private val note: VaultNote,
) : () -> Unit {
    override fun invoke() {
                onToggleLock(note)
            }
}
