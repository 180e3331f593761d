/*
 * Binds one program to the pause-toggle callback, so a click passes that program's id.
 */
package com.example.ui.screens

import com.example.ui.CitadelProgramControlItem

private class PauseToggleAction(
    private val onToggleProgramPaused: (String) -> Unit,
    private val prog: CitadelProgramControlItem,
) : () -> Unit {
    override fun invoke() {
        onToggleProgramPaused(prog.id)
    }
}
