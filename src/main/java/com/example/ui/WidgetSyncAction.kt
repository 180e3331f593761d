/*
 * Schedules a widget sync with the current profile's bot name, null when no profile is loaded; the
 * emitted value is ignored.
 */
package com.example.ui

import com.example.widget.ValhallaWidgetStore

class WidgetSyncAction(
    private val viewModel: ValhallaViewModel,
) {
    suspend operator fun invoke(value: Any?) {
        val ctx = viewModel.appCtx
        val botName = viewModel.depinProfileState.value?.entertainmentBotName
        ValhallaWidgetStore.scheduleSync(ctx, botName)
    }
}
