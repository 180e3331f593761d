/*
 * Shows a car pane summarising ValhallaRuntimeBus.spaceState, with one action that boosts the
 * space and one that switches the AI lane. While the screen is started, a collector calls
 * invalidate on each state emission, so the host asks for a fresh template. onStop cancels only
 * that collector, and onDestroy cancels the whole scope. The lane action publishes a copy of the
 * state with the next lane, and the collector turns that publish into a redraw. The boost action
 * runs a suspending call and then speaks the summary it returns.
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

class CarSpaceScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * SupervisorJob keeps a failed boost from cancelling the collector or later launches on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    companion object {
        /**
         * The order of this list sets the sequence that Switch AI Lane cycles through, wrapping from
         * the last entry to the first. The phone's SPACE panel cycles through the same list.
         */
        internal val lanes = listOf(
            "Space AI Router v2",
            "Spatial Audio DSP",
            "Car Telemetry Sync",
            "Orbit 3D Preview"
        )
    }

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Keeps the collector started in onStart, so onStop can cancel just it and leave the
            // scope usable for the next onStart.
            private var job: Job? = null

            override fun onCreate(owner: LifecycleOwner) { super.onCreate(owner) }
            override fun onStart(owner: LifecycleOwner) {
                // Rebuild the template whenever the space state changes
                job = scope.launch {
                    // invalidate only marks the template stale, so each emission schedules one
                    // rebuild and onGetTemplate reads the newest value.
                    ValhallaRuntimeBus.spaceState.collectLatest {
                        invalidate()
                    }
                }
            }
            override fun onResume(owner: LifecycleOwner) { super.onResume(owner) }
            override fun onPause(owner: LifecycleOwner) { super.onPause(owner) }
            override fun onStop(owner: LifecycleOwner) { job?.cancel() }
            override fun onDestroy(owner: LifecycleOwner) { scope.cancel() }
        })
    }

    override fun onGetTemplate(): Template {
        // Both click listeners capture this value, so they act on the state as of this build
        // rather than re-reading the bus when tapped.
        val spaceState = ValhallaRuntimeBus.spaceState.value

        val paneBuilder = Pane.Builder()

        paneBuilder.addRow(
            Row.Builder()
                .setTitle("portal.example Status")
                .addText(spaceState.lastStatusSummary)
                .build()
        )

        paneBuilder.addRow(
            Row.Builder()
                .setTitle("Active AI Router Lane")
                .addText("${spaceState.activeAiLane} · ${spaceState.spatialRenderProfile}")
                .build()
        )

        paneBuilder.addRow(
            Row.Builder()
                .setTitle("Edge POP & TLS")
                .addText("${spaceState.edgePop} · ${spaceState.tlsProtocol} · ${spaceState.spaceLatencyMs ?: "--"} ms")
                .build()
        )

        paneBuilder.addAction(
            Action.Builder()
                .setTitle("Boost & Probe Space")
                .setBackgroundColor(CarColor.PRIMARY)
                .setOnClickListener {
                    CarToast.makeText(carContext, "Boosting portal.example…", CarToast.LENGTH_SHORT).show()
                    scope.launch {
                        // The spoken summary comes from the state that boostSpaceFromCar returns,
                        // not from the captured spaceState.
                        val updated = ValhallaRuntimeBus.boostSpaceFromCar(spaceState.activeAiLane)
                        val deepgram = ValhallaRuntimeBus.ensureDeepgramService(carContext)
                        deepgram.speakReply("Space portal synced. ${updated.lastStatusSummary}")
                    }
                }
                .build()
        )

        paneBuilder.addAction(
            Action.Builder()
                .setTitle("Switch AI Lane")
                .setOnClickListener {
                    // Cycle to the next lane; an unknown current lane starts from the first one
                    val currentIdx = lanes.indexOf(spaceState.activeAiLane).coerceAtLeast(0)
                    // indexOf gives -1 for an unknown lane, which becomes 0, so the next lane is
                    // lanes[1]; from the last lane, (3 + 1) % 4 wraps to lanes[0].
                    val nextLane = lanes[(currentIdx + 1) % lanes.size]
                    // This listener never calls invalidate; the redraw comes from the onStart
                    // collector seeing the published state, and only while the screen is started.
                    ValhallaRuntimeBus.publishSpaceState(spaceState.copy(activeAiLane = nextLane))
                    CarToast.makeText(carContext, "Space Lane -> $nextLane", CarToast.LENGTH_SHORT).show()
                }
                .build()
        )

        return PaneTemplate.Builder(paneBuilder.build())
            .setTitle("portal.example Car Sync")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
