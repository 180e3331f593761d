/*
 * Binds one program to the feed-toggle callback. The caller supplies the new enabled flag, and
 * this adds the program's id.
 */
package com.example.ui.screens

import com.example.ui.CitadelProgramControlItem

private class QloraFeedToggleAction(
    private val onToggleProgramQloraFeed: (String, Boolean) -> Unit,
    private val prog: CitadelProgramControlItem,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onToggleProgramQloraFeed(prog.id, enabled)
    }
}
