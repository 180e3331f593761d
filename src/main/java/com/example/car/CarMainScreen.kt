/*
 * Builds the car app's home grid of six tiles, each summarising live state from ValhallaRuntimeBus
 * or the radio controller and opening a detail screen or starting playback when tapped. A
 * lifecycle observer launches collectors while the screen is started. Each emission only calls
 * invalidate(), so the host asks onGetTemplate again, and that method re-reads current values
 * rather than using what was emitted. Collectors are cancelled on stop, and the shared scope is
 * cancelled on destroy.
 */
package com.example.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.example.audio.RadioPlaybackStatus
import com.example.data.CitadelDefaults

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CarMainScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * SupervisorJob keeps one failing collector from cancelling the others. Main.immediate runs
     * invalidate() on the main thread without re-dispatching when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        // Redraw the grid whenever any backing state changes while the screen is started
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Holds only the collectors from the latest onStart and is replaced on every start.
            private var jobs: List<Job> = emptyList()

            override fun onStart(owner: LifecycleOwner) {
                // The controller is fetched on each start so that its state flow can be collected
                // alongside the bus flows.
                val player = ValhallaRuntimeBus.ensureRadioController(carContext)
                jobs = listOf(
                    scope.launch {
                        ValhallaRuntimeBus.spaceState.collectLatest { invalidate() }
                    },
                    scope.launch {
                        ValhallaRuntimeBus.weatherState.collectLatest { invalidate() }
                    },
                    scope.launch {
                        ValhallaRuntimeBus.xonkState.collectLatest { invalidate() }
                    },
                    scope.launch {
                        player.state.collectLatest { invalidate() }
                    }
                )
            }

            override fun onStop(owner: LifecycleOwner) {
                // Cancelling here stops redraw requests while the screen is not visible. Clearing
                // the list makes a later onStop harmless until the next onStart fills it again.
                jobs.forEach { it.cancel() }
                jobs = emptyList()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // A cancelled scope cannot launch again, so this must stay the last lifecycle
                // step.
                scope.cancel()
            }
        })
    }

    /**
     * Every tile reads a snapshot through .value at build time. likedFeedItems is not collected,
     * so its count changes only when another flow triggers a redraw.
     */
    override fun onGetTemplate(): Template {
        val space = ValhallaRuntimeBus.spaceState.value
        val wx = ValhallaRuntimeBus.weatherState.value
        val xonk = ValhallaRuntimeBus.xonkState.value
        // This snapshot is also what the radio tile's click handler sees, so taps act on the state
        // as of the last build.
        val radio = ValhallaRuntimeBus.ensureRadioController(carContext).state.value
        val liked = ValhallaRuntimeBus.likedFeedItems.value.size

        val itemList = ItemList.Builder()
            .addItem(
                GridItem.Builder()
                    .setTitle("space.valos.live")
                    .setText(if (space.isBoostActive) "BOOST · ${space.edgePop}" else "Spatial Standby")
                    .setImage(CarIcon.APP_ICON)
                    .setOnClickListener {
                        screenManager.push(CarSpaceScreen(carContext))
                    }
                    .build()
            )
            .addItem(
                GridItem.Builder()
                    .setTitle("Odin Co-Pilot")
                    .setText("Voice Briefs & Defense")
                    .setImage(CarIcon.APP_ICON)
                    .setOnClickListener {
                        screenManager.push(CarOdinScreen(carContext))
                    }
                    .build()
            )
            .addItem(
                GridItem.Builder()
                    .setTitle("Radio Valhalla")
                    .setText(if (radio.status is RadioPlaybackStatus.Playing) radio.currentStation?.name ?: "Live" else "1-Tap Car Audio")
                    .setImage(CarIcon.APP_ICON)
                    .setOnClickListener {
                        // Plays the current station, or the first built-in one if none is set
                        val target = radio.currentStation ?: CitadelDefaults.builtInStations.first()
                        // playStation is called whatever the current status. When no station is
                        // set, builtInStations must be non-empty, because first() throws on an
                        // empty list.
                        ValhallaRuntimeBus.ensureRadioController(carContext).playStation(target)
                        CarToast.makeText(carContext, "Toggling ${target.name}", CarToast.LENGTH_SHORT).show()
                    }
                    .build()
            )
            .addItem(
                GridItem.Builder()
                    .setTitle("Saved Streams")
                    .setText("$liked Kept Items")
                    .setImage(CarIcon.APP_ICON)
                    .setOnClickListener {
                        screenManager.push(CarSavedFeedScreen(carContext))
                    }
                    .build()
            )
            .addItem(
                GridItem.Builder()
                    .setTitle("XONK & Solana")
                    .setText("${xonk.remainingMicros}µ Left")
                    .setImage(CarIcon.APP_ICON)
                    .setOnClickListener {
                        screenManager.push(CarXonkSolanaScreen(carContext))
                    }
                    .build()
            )
            .addItem(
                GridItem.Builder()
                    .setTitle("Weather & Mesh")
                    .setText("${wx.temperatureF ?: "--"}°F · ${wx.cityLabel}")
                    .setImage(CarIcon.APP_ICON)
                    .setOnClickListener {
                        screenManager.push(CarWeatherMeshScreen(carContext))
                    }
                    .build()
            )
            .build()

        // The grid uses one flat list, with the app icon as the header action.
        return GridTemplate.Builder()
            .setTitle("ValhallaOS Citadel Drive")
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(itemList)
            .build()
    }
}
