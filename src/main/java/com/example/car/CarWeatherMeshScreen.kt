/*
 * Builds a car-screen pane showing current weather and a mesh summary read from
 * ValhallaRuntimeBus, redrawing whenever either state flow emits while the screen is started. A
 * lifecycle observer starts the collectors on start, cancels them on stop, and cancels the whole
 * scope on destroy. The refresh action fetches weather, publishes it, then runs a gateway sweep in
 * that order.
 */
package com.example.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class CarWeatherMeshScreen(carContext: CarContext) : Screen(carContext) {
    /**
     * SupervisorJob keeps one failing child, such as a refresh, from cancelling the collectors,
     * and Main.immediate runs invalidate on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            private var jobs = emptyList<Job>()
            // Redraw the template whenever weather or gateway state changes while started.
            override fun onStart(owner: LifecycleOwner) { jobs = listOf(
                scope.launch { ValhallaRuntimeBus.weatherState.collectLatest { invalidate() } },
                scope.launch { ValhallaRuntimeBus.gatewaySummary.collectLatest { invalidate() } }
            ) }
            // Clearing the list lets the next onStart launch a fresh pair of collectors.
            override fun onStop(owner: LifecycleOwner) { jobs.forEach { it.cancel() }; jobs = emptyList() }
            // After this, refresh clicks launch into a cancelled scope and do no work.
            override fun onDestroy(owner: LifecycleOwner) { scope.cancel() }
        })
    }
    override fun onGetTemplate(): Template {
        val wx = ValhallaRuntimeBus.weatherState.value
        val gw = ValhallaRuntimeBus.gatewaySummary.value
        // A null temperature renders as "--°F".
        val pane = Pane.Builder()
            .addRow(Row.Builder().setTitle("${wx.cityLabel} Weather").addText("${wx.temperatureF ?: "--"}°F · ${wx.conditionLabel} · Wind ${wx.windMph} mph").build())
            .addRow(Row.Builder().setTitle("Citadel Edge Mesh").addText(gw).build())
            .addAction(Action.Builder().setTitle("Refresh Telemetry").setBackgroundColor(CarColor.PRIMARY).setOnClickListener {
                CarToast.makeText(carContext, "Refreshing Weather & Mesh…", CarToast.LENGTH_SHORT).show()
                scope.launch {
                    val svc = ValhallaRuntimeBus.ensureWeatherService(carContext)
                    // A failed fetch is dropped without a message, and the sweep still runs.
                    svc.fetchLiveWeather(true).onSuccess { ValhallaRuntimeBus.publishWeather(it) }
                    ValhallaRuntimeBus.runCarGatewaySweep()
                }
            }.build()).build()
        return PaneTemplate.Builder(pane).setTitle("Live Weather & Edge Mesh").setHeaderAction(Action.BACK).build()
    }
}
