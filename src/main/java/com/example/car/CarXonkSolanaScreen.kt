/*
 * Shows a car pane with the XONK session's remaining and capped micros, its active state, and a
 * Solana summary, all read from ValhallaRuntimeBus. While the screen is started, a lifecycle
 * observer redraws it on bus changes. The one action flips sessionActive by publishing a copy of
 * the state back to the bus.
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
import com.example.data.XonkSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CarXonkSolanaScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * Main.immediate runs collectors on the main thread, where invalidate() belongs; SupervisorJob
     * keeps one failing collector from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Holds only the collectors from the latest onStart, so onStop cancels exactly those
            // and a restart adds no duplicates.
            private var jobs = listOf<Job>()

            override fun onStart(owner: LifecycleOwner) {
                // Redraw the template whenever either bus value changes
                jobs = listOf(
                    scope.launch { ValhallaRuntimeBus.xonkState.collectLatest { invalidate() } },
                    scope.launch { ValhallaRuntimeBus.solanaSummary.collectLatest { invalidate() } }
                )
            }

            // No redraws are requested while hidden; the scope itself stays usable for the next
            // onStart.
            override fun onStop(owner: LifecycleOwner) {
                jobs.forEach { it.cancel() }
                jobs = emptyList()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // After this the scope can launch nothing more.
                scope.cancel()
            }
        })
    }

    override fun onGetTemplate(): Template {
        // Read fresh on every call, so each invalidate() rebuilds from the latest bus state.
        val xonk: XonkSessionState = ValhallaRuntimeBus.xonkState.value
        val sol = ValhallaRuntimeBus.solanaSummary.value

        val pane = Pane.Builder()
            .addRow(
                Row.Builder()
                    .setTitle("XONK Fail-Closed Rail")
                    .addText("${xonk.remainingMicros} / ${xonk.dailyCapMicros}µ · ${if (xonk.sessionActive) "ACTIVE" else "PAUSED"}")
                    .build()
            )
            .addRow(
                Row.Builder()
                    .setTitle("Solana Vault & Network")
                    .addText(sol)
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle(if (xonk.sessionActive) "Pause XONK" else "Resume XONK")
                    .setBackgroundColor(CarColor.PRIMARY)
                    .setOnClickListener {
                        // Toggles the bus state as it is at the tap, so a newer remaining or cap
                        // is kept; publishing triggers the collector above and thus a new template.
                        val current = ValhallaRuntimeBus.xonkState.value
                        ValhallaRuntimeBus.publishXonk(current.copy(sessionActive = !current.sessionActive))
                        // current is the pre-toggle state, so a paused session shows the activated
                        // message.
                        CarToast.makeText(
                            carContext,
                            if (!current.sessionActive) "XONK Rail Activated" else "XONK Kill-Switch Paused",
                            CarToast.LENGTH_SHORT
                        ).show()
                    }
                    .build()
            )
            .build()

        return PaneTemplate.Builder(pane)
            .setTitle("XONK & Solana Status")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
