/*
 * Creates or updates the current user's vault note and reports the outcome in the action message.
 */
package com.example.ui

import com.example.data.NoteTag

suspend fun ValhallaViewModel.saveNote(noteId: String?, title: String, content: String, tag: NoteTag, pinned: Boolean, locked: Boolean, onSaved: () -> Unit) {
    // A null or blank id creates a note; otherwise that note is updated.
    val result = if (noteId.isNullOrBlank()) {
        repository.createVaultNote(currentUserId, title, content, tag, pinned, locked)
    } else {
        repository.updateVaultNote(currentUserId, noteId, title, content, tag, pinned, locked)
    }
    if (result.isSuccess) {
        // Locked edits get the plain update message.
        _actionMessage.value = when {
            locked && noteId.isNullOrBlank() -> "Private biometric note saved to Vault."
            noteId.isNullOrBlank() -> "Note saved to Vault."
            else -> "Vault note updated."
        }
        // Runs only on success.
        onSaved()
    } else {
        // Uses fixed text when the error has no localized message.
        _actionMessage.value = result.exceptionOrNull()?.localizedMessage ?: "Unable to save note."
    }
}
