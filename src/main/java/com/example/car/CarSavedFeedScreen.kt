/*
 * Builds a car list screen of liked feed items, read from ValhallaRuntimeBus.likedFeedItems each
 * time the host asks for a template. Tapping a row shows a toast at once and launches a coroutine
 * on the screen's own scope, which gets the speech service and speaks a briefing for that item.
 * The scope is cancelled in onDestroy, so briefings still pending stop with the screen.
 */
package com.example.car

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CarSavedFeedScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * SupervisorJob keeps one failing briefing coroutine from cancelling the scope for later taps,
     * and Main.immediate starts a launch without redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        // Only onDestroy does any work here; the other callbacks just keep the default behaviour.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) { super.onCreate(owner) }
            override fun onStart(owner: LifecycleOwner) { super.onStart(owner) }
            override fun onResume(owner: LifecycleOwner) { super.onResume(owner) }
            override fun onPause(owner: LifecycleOwner) { super.onPause(owner) }
            override fun onStop(owner: LifecycleOwner) { super.onStop(owner) }
            override fun onDestroy(owner: LifecycleOwner) { scope.cancel() }
        })
    }

    override fun onGetTemplate(): Template {
        // The list is read once per template build, and this screen never calls invalidate, so
        // rows reflect the items as of the host's last template request.
        val savedItems = ValhallaRuntimeBus.likedFeedItems.value
        val listBuilder = ItemList.Builder()

        if (savedItems.isEmpty()) {
            listBuilder.addItem(
                Row.Builder()
                    .setTitle("No Saved Videos or Links Yet")
                    .addText("Tap Like on any video in Stream to keep it ready for In-Car Drive.")
                    .build()
            )
        } else {
            // Only the first six saved items are shown in the car list
            savedItems.take(6).forEach { item ->
                listBuilder.addItem(
                    Row.Builder()
                        .setTitle(item.title.take(44))
                        .addText("${item.source.badge} · ${item.creator.take(28)} · Tap to hear brief")
                        .setOnClickListener {
                            // With Main.immediate, launch runs until the first suspension and then
                            // returns, so the toast below does not wait for the speech to finish.
                            scope.launch {
                                val deepgram = ValhallaRuntimeBus.ensureDeepgramService(carContext)
                                deepgram.speakReply("Saved ${item.source.label} briefing: ${item.title}. ${item.description.take(180)}")
                            }
                            CarToast.makeText(carContext, "Reading: ${item.title.take(24)}", CarToast.LENGTH_SHORT).show()
                        }
                        .build()
                )
            }
        }

        // The title counts every saved item, not just the rows shown: nine saved items give "(9)"
        // over six rows.
        return ListTemplate.Builder()
            .setTitle("Saved Stream Queue (${savedItems.size})")
            .setHeaderAction(Action.BACK)
            .setSingleList(listBuilder.build())
            .build()
    }
}
