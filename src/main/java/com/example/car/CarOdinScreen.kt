/*
 * Shows a car pane with the Odin brief from ValhallaRuntimeBus.carOdinBrief: its headline, the
 * defence state with the time of the brief, and the summary. While the screen is started, a
 * collector redraws it on each new brief. The one action speaks the current summary through the
 * shared speech service; onDestroy cancels the scope, so a pending reply stops with the screen.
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

class CarOdinScreen(carContext: CarContext) : Screen(carContext) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            private var job: Job? = null

            override fun onStart(owner: LifecycleOwner) {
                // Redraw whenever the phone publishes a new brief
                job = scope.launch { ValhallaRuntimeBus.carOdinBrief.collectLatest { invalidate() } }
            }

            override fun onStop(owner: LifecycleOwner) { job?.cancel() }

            override fun onDestroy(owner: LifecycleOwner) { scope.cancel() }
        })
    }

    override fun onGetTemplate(): Template {
        val brief = ValhallaRuntimeBus.carOdinBrief.value

        val pane = Pane.Builder()
            .addRow(
                Row.Builder()
                    .setTitle(brief.headline)
                    .addText("${if (brief.defenseClean) "Shield Clean" else "Shield Alert"} · ${brief.timestampLabel}")
                    .build()
            )
            .addRow(
                Row.Builder()
                    .setTitle("Odin Brief")
                    .addText(brief.spokenSummary)
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle("Speak Brief")
                    .setBackgroundColor(CarColor.PRIMARY)
                    .setOnClickListener {
                        CarToast.makeText(carContext, "Odin speaking…", CarToast.LENGTH_SHORT).show()
                        scope.launch {
                            ValhallaRuntimeBus.ensureDeepgramService(carContext).speakReply(brief.spokenSummary)
                        }
                    }
                    .build()
            )
            .build()

        return PaneTemplate.Builder(pane)
            .setTitle("Odin Co-Pilot")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
