/*
 * The widget's two callback taps. ToggleWidgetRadioAction stops the shared radio when it plays
 * or buffers, and otherwise plays the current station, or the first station when none was
 * chosen. SweepWidgetMeshAction probes the gateways as the car's sweep does. Both then save a new
 * snapshot and refresh every widget, so the labels follow the new state.
 */
package com.example.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.example.audio.RadioPlaybackStatus
import com.example.car.ValhallaRuntimeBus

class ToggleWidgetRadioAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val radio = ValhallaRuntimeBus.ensureRadioController(context)
        val state = radio.state.value
        if (state.status is RadioPlaybackStatus.Playing || state.status is RadioPlaybackStatus.Buffering) {
            radio.stop()
        } else {
            (state.currentStation ?: ValhallaRuntimeBus.allStations().firstOrNull())?.let(radio::playStation)
        }
        ValhallaWidgetStore.syncAllWidgetsNow(context)
    }
}

class SweepWidgetMeshAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val summary = ValhallaRuntimeBus.runCarGatewaySweep()
        ValhallaWidgetStore.syncAllWidgetsNow(context, meshSummaryOverride = summary)
    }
}
