/*
 * Turns raw pointer events on the orb into one outcome per gesture: moving the orb, opening the
 * control centre, or a tap action. Each gesture follows the first pointer until it lifts or
 * disappears. Shared state holders carry the dragging flag and the previous tap's uptime between
 * gestures and to the caller. Position updates and the final edge snap run as coroutines launched
 * in the caller's scope, so the gesture loop never waits on an animation.
 */
package com.example.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.data.EdgeEndpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pointer gestures for the Odin orb.
 *
 * - A drag starts only once the pointer moves past touchSlop; [isDraggingOrb] then stays
 *   true until the finger lifts, after which the orb snaps to the nearer horizontal edge.
 * - Holding inside slop for the long-press timeout opens the control centre.
 * - A tap released within the double-tap timeout of the previous tap probes all nodes;
 *   any other tap navigates to Odin.
 */
internal suspend fun PointerInputScope.orbPointerInput(
    haptics: HapticFeedback,
    orbX: Animatable<Float, AnimationVector1D>,
    minX: Float,
    maxX: Float,
    orbY: Animatable<Float, AnimationVector1D>,
    minY: Float,
    maxY: Float,
    scope: CoroutineScope,
    orbSizePx: Float,
    containerWidthPx: Float,
    viewModel: ValhallaViewModel,
    customEndpoints: List<EdgeEndpoint>,
    isDraggingOrb: MutableState<Boolean>,
    hapticsEnabled: State<Boolean>,
    showControlCenter: MutableState<Boolean>,
    lastTapUptimeMs: MutableState<Long>,
    visibleRoutes: List<ValhallaRoute>,
    pagerState: PagerState,
) {
    // Slop and both timeouts come from the platform view configuration, so the thresholds follow
    // device settings.
    val touchSlop = viewConfiguration.touchSlop
    val longPressMs = viewConfiguration.longPressTimeoutMillis
    val doubleTapMs = viewConfiguration.doubleTapTimeoutMillis
    awaitEachGesture {
        // With requireUnconsumed = false the orb still reacts when another handler has already
        // consumed the down event.
        val down = awaitFirstDown(requireUnconsumed = false)
        val downLocal = down.position
        val downTime = down.uptimeMillis
        var dragging = false
        var longPressed = false
        var lastUptime = downTime

        while (true) {
            // Until a drag or a long press, an event is awaited only for what is left of the
            // long-press timeout: a finger held still sends none, and the timeout opens the
            // control centre.
            val event = if (dragging || longPressed) awaitPointerEvent()
            else withTimeoutOrNull(downTime + longPressMs - lastUptime) { awaitPointerEvent() }
            if (event == null) {
                longPressed = true
                if (hapticsEnabled.value) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                showControlCenter.value = true
                continue
            }
            // If the tracked pointer is missing from an event, the loop ends as if the finger had
            // lifted, so an active drag still snaps afterwards.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            lastUptime = change.uptimeMillis
            if (!change.pressed) {
                change.consume()
                break
            }
            val delta = change.position - downLocal
            if (!dragging) {
                if (delta.getDistance() > touchSlop) {
                    dragging = true
                    isDraggingOrb.value = true
                } else if (!longPressed && change.uptimeMillis - downTime >= longPressMs) {
                    longPressed = true
                    change.consume()
                    if (hapticsEnabled.value) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    showControlCenter.value = true
                    // Skipping to the next event keeps this change out of the drag block below.
                    continue
                }
            }
            if (dragging) {
                change.consume()
                val nextX = (orbX.value + delta.x).coerceIn(minX, maxX)
                val nextY = (orbY.value + delta.y).coerceIn(minY, maxY)
                scope.launch { dragOrbTo(orbX, nextX, orbY, nextY) }
            }
        }

        if (dragging) {
            isDraggingOrb.value = false
            // Compares the orb's centre with the container's centre. With orbSizePx 100 and
            // containerWidthPx 1000, orbX 440 gives a centre of 490, which is below 500, so the
            // orb snaps to minX. orbX 460 gives 510 and snaps to maxX.
            val snapTargetX = if ((orbX.value + orbSizePx / 2f) < containerWidthPx / 2f) minX else maxX
            scope.launch { settleOrbX(orbX, snapTargetX) }
        } else if (!longPressed) {
            val now = SystemClock.uptimeMillis()
            // With doubleTapMs 300, a previous tap at 1000 and now at 1250, the gap of 250 counts
            // as a double tap. Resetting the stored time to 0 makes a third quick tap start a new
            // pair.
            if (now - lastTapUptimeMs.value <= doubleTapMs) {
                lastTapUptimeMs.value = 0L
                if (hapticsEnabled.value) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                viewModel.probeAllNodes(customEndpoints)
                viewModel.showMessage("Probing all ValhallaOS nodes…")
            } else {
                lastTapUptimeMs.value = now
                if (hapticsEnabled.value) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                navigateTo(visibleRoutes, scope, pagerState, ValhallaRoute.ODIN)
            }
        }
    }
}
