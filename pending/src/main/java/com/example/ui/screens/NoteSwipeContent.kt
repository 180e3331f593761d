/*
 * Builds the content of one swipeable note row: on each composition it either skips or rebuilds
 * five click actions and renders VaultNoteCard with them. Each action is kept in the composer's
 * remembered slots and is recreated only when a value it captures reports a change, so the card
 * otherwise gets the same lambda instances across recompositions. Lock, ask and delete actions on
 * a redacted note go through requestBiometricUnlock first, while pinning never does. The slots are
 * read by position, so the five rememberedValue calls must stay in this order.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.example.data.VaultNote

/**
 * Holds everything the row captures; editingNote and showEditorDialog are MutableState objects
 * handed to EditNoteAction, not copied values.
 */
class NoteSwipeContent(
    val note: VaultNote,
    val isRedacted: Boolean,
    val context: Context,
    val hapticsEnabled: Boolean,
    val haptics: HapticFeedback,
    val onSetPrivateUnlocked: Function1<@ParameterName(name = "unlocked") Boolean, Unit>,
    val onShowMessage: Function1<@ParameterName(name = "message") String, Unit>,
    val onToggleLock: Function1<@ParameterName(name = "note") VaultNote, Unit>,
    val onTogglePin: Function1<@ParameterName(name = "note") VaultNote, Unit>,
    val onAskOdinAboutNote: Function1<@ParameterName(name = "note") VaultNote, Unit>,
    val onDeleteNote: Function1<@ParameterName(name = "id") String, Unit>,
    val editingNote: MutableState<VaultNote?>,
    val showEditorDialog: MutableState<Boolean>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Nothing changed since the last composition: skip this group
        if (changed and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Start and end trace events are emitted only while a trace is in progress, and
                // they bracket the whole body.
                traceEventStart(
                    -475097515,
                    changed,
                    -1,
                    "com.example.ui.screens.VaultNotesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VaultNotesScreen.kt:459)"
                )
            }
            // Each rememberedValue call returns the next slot in this group, so this one always
            // maps to the edit action and the next four to lock, pin, ask and delete.
            var editAction = composer.rememberedValue()
            // The non-short-circuit or runs every changed call, so each one records its current
            // argument; the Empty check covers the first composition, when the slot has never been
            // written.
            if (composer.changed(isRedacted) or composer.changedInstance(context)
                or composer.changed(hapticsEnabled) or composer.changedInstance(haptics)
                or composer.changed(onSetPrivateUnlocked) or composer.changed(onShowMessage)
                or composer.changedInstance(note) || editAction === Composer.Empty
            ) {
                // EditNoteAction is rebuilt when redaction, note, context, haptics or the two
                // message callbacks change, and it also receives both editor states.
                editAction = EditNoteAction(
                    isRedacted,
                    note,
                    editingNote,
                    showEditorDialog,
                    context,
                    hapticsEnabled,
                    haptics,
                    onSetPrivateUnlocked,
                    onShowMessage
                )
                composer.updateRememberedValue(editAction)
            }
            var toggleLockAction = composer.rememberedValue()
            if (composer.changed(isRedacted) or composer.changedInstance(context)
                or composer.changed(hapticsEnabled) or composer.changedInstance(haptics)
                or composer.changed(onSetPrivateUnlocked) or composer.changed(onShowMessage)
                or composer.changedInstance(note) or composer.changed(onToggleLock)
                || toggleLockAction === Composer.Empty
            ) {
                // A redacted note routes the toggle through requestBiometricUnlock with a prompt
                // that names the note title and a ConfirmToggleLock built from onToggleLock and
                // note; an unredacted note toggles directly.
                toggleLockAction = {
                    if (isRedacted) {
                        requestBiometricUnlock(
                            context,
                            hapticsEnabled,
                            haptics,
                            onSetPrivateUnlocked,
                            onShowMessage,
                            "Authenticate with fingerprint to change lock on \"" + note.title + "\".",
                            ConfirmToggleLock(onToggleLock, note)
                        )
                    } else {
                        onToggleLock(note)
                    }
                }
                composer.updateRememberedValue(toggleLockAction)
            }
            // Pinning has no redaction branch, so its action depends only on onTogglePin and note.
            var togglePinAction = composer.rememberedValue()
            if (composer.changed(onTogglePin) or composer.changedInstance(note)
                || togglePinAction === Composer.Empty
            ) {
                togglePinAction = { onTogglePin(note) }
                composer.updateRememberedValue(togglePinAction)
            }
            var askOdinAction = composer.rememberedValue()
            if (composer.changed(isRedacted) or composer.changedInstance(context)
                or composer.changed(hapticsEnabled) or composer.changedInstance(haptics)
                or composer.changed(onSetPrivateUnlocked) or composer.changed(onShowMessage)
                or composer.changed(onAskOdinAboutNote) or composer.changedInstance(note)
                || askOdinAction === Composer.Empty
            ) {
                // Same pattern as the lock action, but the follow-up given to
                // requestBiometricUnlock is a lambda that calls onAskOdinAboutNote with the note.
                askOdinAction = {
                    if (isRedacted) {
                        requestBiometricUnlock(
                            context,
                            hapticsEnabled,
                            haptics,
                            onSetPrivateUnlocked,
                            onShowMessage,
                            "Authenticate with fingerprint before sharing this private note with Odin.",
                            { onAskOdinAboutNote(note) })
                    } else {
                        onAskOdinAboutNote(note)
                    }
                }
                composer.updateRememberedValue(askOdinAction)
            }
            var deleteAction = composer.rememberedValue()
            if (composer.changed(isRedacted) or composer.changedInstance(context)
                or composer.changed(hapticsEnabled) or composer.changedInstance(haptics)
                or composer.changed(onSetPrivateUnlocked) or composer.changed(onShowMessage)
                or composer.changed(onDeleteNote) or composer.changedInstance(note)
                || deleteAction === Composer.Empty
            ) {
                // Deletion passes only note.id to onDeleteNote, both in the lambda given to
                // requestBiometricUnlock and on the direct path.
                deleteAction = {
                    if (isRedacted) {
                        requestBiometricUnlock(
                            context,
                            hapticsEnabled,
                            haptics,
                            onSetPrivateUnlocked,
                            onShowMessage,
                            "Authenticate with fingerprint to delete this private note.",
                            { onDeleteNote(note.id) })
                    } else {
                        onDeleteNote(note.id)
                    }
                }
                composer.updateRememberedValue(deleteAction)
            }
            // rememberedValue returns Any?, so each stored action is cast back to () -> Unit; the
            // last two arguments are the composer and VaultNote.`$stable`.
            VaultNoteCard(
                note,
                isRedacted,
                editAction as () -> Unit,
                toggleLockAction as () -> Unit,
                togglePinAction as () -> Unit,
                askOdinAction as () -> Unit,
                deleteAction as () -> Unit, composer, VaultNote.`$stable`
            )
            // Closes the trace section opened above when tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
