/*
 * Binds one program to a navigation callback, forwarding the program's route name, not its id.
 */
package com.example.ui.screens

import com.example.ui.CitadelProgramControlItem

private class RouteNavigateAction(
    private val onNavigateRouteName: (String) -> Unit,
    private val prog: CitadelProgramControlItem,
) : () -> Unit {
    override fun invoke() {
        onNavigateRouteName(prog.routeName)
    }
}
