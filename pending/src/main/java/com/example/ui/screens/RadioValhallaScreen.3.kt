/*
 * Draws a radio player card that holds no playback state of its own. Everything it shows comes
 * from activeStation, isPlayingExternal and radioState, and every tap goes back out through a
 * callback. The playback status chooses the header label and its colour, an optional error line,
 * what the main button does and whether it shows a spinner. An endlessly repeating phase value
 * drives a bar waveform, but only while playing. The sleep chip works out its next duration from
 * the minutes left, and the DSP row lists every preset.
 */
package com.example.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.audio.RadioDspPreset
import com.example.audio.RadioPlaybackStatus
import com.example.audio.RadioPlayerState
import com.example.data.RadioStation
import com.example.ui.theme.*
import kotlin.math.sin

/**
 * All callbacks default to no-ops and radioState defaults to a fresh RadioPlayerState, so a caller
 * can pass only activeStation. Playing comes from isPlayingExternal, while buffering, volume,
 * route, timer and preset come from radioState.
 */
@Composable
fun RadioValhallaScreen(
    activeStation: RadioStation,
    isPlayingExternal: Boolean = false,
    radioState: RadioPlayerState = RadioPlayerState(),
    findFamilyFontFamily: FontFamily? = null, // Kept for slot-compat, unused
    appLocale: androidx.compose.runtime.MutableState<String> = remember { mutableStateOf("en") },
    hapticsEnabled: Boolean = true,
    allStations: List<RadioStation> = emptyList(),
    onPlayStation: (RadioStation) -> Unit = {},
    onStop: () -> Unit = {},
    onLoadFromRadioBrowser: (String) -> Unit = {},
    onSkipStation: (Int) -> Unit = {},
    onSelectDspPreset: (RadioDspPreset) -> Unit = {},
    onSetSleepTimer: (Int) -> Unit = {},
    onVolumeChange: (Float) -> Unit = {},
    onRefreshAudioRoute: () -> Unit = {}
) {
    // The haptics handle is read once per composition, and the click handlers use it only when
    // hapticsEnabled is true.
    val haptics = LocalHapticFeedback.current

    // Running derived states
    val isPlaying = isPlayingExternal
    // Buffering is read from the status, but playing is not, so both can be true at once. The main
    // button treats either one as an active stream.
    val isBuffering = radioState.status is RadioPlaybackStatus.Buffering

    // Dynamic animated waveform
    val phase by rememberInfiniteTransition(label = "radioWave").animateFloat(
        initialValue = 0f,
        targetValue = 6.28f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "waveform"
    )

    CitadelGlassCard {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header row places an 80dp image, a 14dp gap and then the text column.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(com.example.R.drawable.img_radio_valhalla),
                    contentDescription = "Radio Valhalla visual art",
                    modifier = Modifier
                        .size(80.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .border(1.dp, MonolithBorder, RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
                
                Spacer(Modifier.width(14.dp))
                
                // weight(1f) gives the column all the width left after the image and spacer, so
                // long names and metadata are cut with an ellipsis instead of pushing the row
                // wider.
                Column(modifier = Modifier.weight(1f)) {
                    // These when expressions have no else branch, so a new RadioPlaybackStatus
                    // case has to be added to both the label and the colour when.
                    Text(
                        text = when (radioState.status) {
                            is RadioPlaybackStatus.Playing -> "STREAMING DIRECT FROM BROADCASTER"
                            is RadioPlaybackStatus.Buffering -> "CONNECTING BROADCAST STREAM…"
                            is RadioPlaybackStatus.Error -> "STREAM ERROR"
                            // Idle is matched by equality, not with is, so it is compared as a
                            // single instance while the other cases are type checks.
                            RadioPlaybackStatus.Idle -> "READY · SWIPE DECK TO SKIP"
                        },
                        color = when (radioState.status) {
                            is RadioPlaybackStatus.Playing -> EmeraldSignal
                            is RadioPlaybackStatus.Buffering -> RuneAmber
                            is RadioPlaybackStatus.Error -> CrimsonAlert
                            RadioPlaybackStatus.Idle -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelSmall
                    )
                    
                    Spacer(Modifier.height(4.dp))
                    
                    Text(
                        text = activeStation.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    
                    // Stream spec and brand genre display
                    val streamMetaText = listOfNotNull(
                        activeStation.genre.takeUnless { it.isBlank() },
                        activeStation.countryCode.takeUnless { it.isBlank() },
                        activeStation.codec.takeUnless { it.isBlank() }?.let { codec ->
                            if (activeStation.bitrateKbps > 0) "$codec ${activeStation.bitrateKbps}kbps" else codec
                        }
                    ).joinToString(" · ")
                    
                    // streamMetaText keeps only the non-blank genre, country code and codec,
                    // joined by " · ". For example, genre "Jazz", a blank country, codec "MP3" and
                    // bitrate 128 give "Jazz · MP3 128kbps". A bitrate of 0 or less shows just
                    // "MP3". A blank codec drops the bitrate too. If every field is blank the Text
                    // still renders, with an empty string.
                    Text(
                        text = streamMetaText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // The message line appears only in the Error state. The cast below is reached only
            // after this is-check.
            if (radioState.status is RadioPlaybackStatus.Error) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = (radioState.status as RadioPlaybackStatus.Error).message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(12.dp))
            
            // Main Glassmorphism Control Dash
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Prev Button
                IconButton(
                    onClick = {
                        if (hapticsEnabled) {
                            // The skip buttons use the lighter TextHandleMove feedback, and the
                            // main button uses LongPress, so the two actions feel different.
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                        onSkipStation(-1)
                    },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .clip(CircleShape)
                        .background(MonolithElevated)
                        .testTag("radio_prev_button")
                ) {
                    // The previous button sends the relative offset -1. The caller decides how the
                    // offset maps onto its station list.
                    Icon(
                        imageVector = Icons.Rounded.SkipPrevious,
                        contentDescription = "Previous station"
                    )
                }
                
                Spacer(Modifier.width(20.dp))
                
                // Play / Pause main button
                IconButton(
                    onClick = {
                        if (hapticsEnabled) {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                        if (isPlaying || isBuffering) {
                            // While buffering, a tap stops the connection attempt instead of
                            // sending a second play request.
                            onStop()
                        } else {
                            // When the stream is neither playing nor buffering, the station on
                            // screen is passed to onPlayStation.
                            onPlayStation(activeStation)
                        }
                    },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(if (isPlaying) RuneAmber else NordicCyan)
                        .testTag("radio_main_play_button")
                ) {
                    // The spinner takes the place of the icon whenever buffering, even if
                    // isPlaying is also true. The button background checks only isPlaying, so
                    // buffering without playing stays cyan.
                    if (isBuffering) {
                        // Minimal dynamic Material 3 loading ring for Buffering state
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = ObsidianVoid,
                            strokeWidth = 2.5.dp
                        )
                    } else {
                        Icon(
                            imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = if (isPlaying) "Stop playback" else "Play station",
                            modifier = Modifier.size(28.dp),
                            tint = ObsidianVoid
                        )
                    }
                }
                
                Spacer(Modifier.width(20.dp))
                
                // Next Button
                IconButton(
                    onClick = {
                        if (hapticsEnabled) {
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                        onSkipStation(1)
                    },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .clip(CircleShape)
                        .background(MonolithElevated)
                        .testTag("radio_next_button")
                ) {
                    // The next button mirrors the previous one and sends the offset +1.
                    Icon(
                        imageVector = Icons.Rounded.SkipNext,
                        contentDescription = "Next station"
                    )
                }
            }
            
            Spacer(Modifier.height(12.dp))
            
            // Audio visual bars oscilloscope
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(ObsidianVoid.copy(alpha = 0.7f))
                    .padding(horizontal = 8.dp, vertical = 5.dp)
            ) {
                // The 28 bars split the canvas width evenly after the horizontal padding.
                val barsCount = 28
                // For example, a 280px inner width gives each bar a 10px slot.
                val barWidth = size.width / barsCount
                
                for (i in 0 until barsCount) {
                    // While playing, each bar follows a sine wave shifted by 0.55 radians per
                    // index, so the peaks appear to travel along the row. rawVal stays in 0..1,
                    // which puts the multiplier in 0.25..0.95. Bar 0 at phase 0 gives sin 0 = 0,
                    // rawVal 0.5 and a multiplier of 0.6. When stopped, every bar is a flat 14%.
                    val amplitudeMultiplier = if (isPlaying) {
                        // phase is read inside the draw lambda, so its frame-by-frame changes
                        // redraw the canvas without recomposing the card. It runs linearly from 0
                        // to 6.28, which is about one full sine period, every 1200ms and then
                        // restarts. That makes the loop nearly seamless.
                        val phaseValue = phase
                        val randomOffset = i.toFloat() * 0.55f
                        val rawVal = (sin(phaseValue + randomOffset) + 1f) * 0.5f
                        0.25f + (rawVal * 0.7f)
                    } else {
                        0.14f
                    }
                    // The bar height is a fraction of the canvas height after vertical padding.
                    val barHeight = size.height * amplitudeMultiplier
                    
                    // cx centres the line in its slot. Bar 2 with a 10px slot is drawn at 25px.
                    val cx = i * barWidth + (barWidth * 0.5f)
                    // Starting at half the leftover height keeps every bar centred vertically, so
                    // the bars grow outward in both directions.
                    val y0 = (size.height - barHeight) * 0.5f
                    // Every third bar, starting with bar 0, is amber and the rest are cyan.
                    val color = if (i % 3 == 0) RuneAmber else NordicCyan
                    
                    // The stroke is 45% of the slot but never under 3px. Round caps add half the
                    // stroke width past each end.
                    drawLine(
                        color = color,
                        start = androidx.compose.ui.geometry.Offset(cx, y0),
                        end = androidx.compose.ui.geometry.Offset(cx, y0 + barHeight),
                        strokeWidth = (barWidth * 0.45f).coerceAtLeast(3f),
                        cap = androidx.compose.ui.graphics.StrokeCap.Round
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.VolumeUp,
                    contentDescription = "Stream volume",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(8.dp))
                // The slider is controlled by radioState.volume with Slider's default 0..1 range.
                // Drags go straight to onVolumeChange, so the thumb moves only when the caller
                // feeds back an updated radioState.
                Slider(
                    value = radioState.volume,
                    onValueChange = onVolumeChange,
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(
                        thumbColor = RuneAmber,
                        activeTrackColor = RuneAmber,
                        inactiveTrackColor = MonolithBorder
                    )
                )
            }

            Spacer(Modifier.height(8.dp))
            // The route pill takes the spare width, and the sleep chip keeps its natural size at
            // the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The border is drawn before the clip, and clickable comes after it, so the ripple
                // stays inside the rounded shape. The Bluetooth flag switches the border, fill
                // alpha, icon and tints together.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .border(
                            1.dp,
                            if (radioState.isBluetoothOutput) NordicCyan.copy(alpha = 0.5f) else MonolithBorder,
                            RoundedCornerShape(10.dp)
                        )
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onRefreshAudioRoute)
                        .testTag("radio_audio_route_pill"),
                    shape = RoundedCornerShape(10.dp),
                    color = (if (radioState.isBluetoothOutput) NordicCyan else ObsidianVoid).copy(alpha = if (radioState.isBluetoothOutput) 0.14f else 0.7f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            imageVector = if (radioState.isBluetoothOutput) Icons.Rounded.BluetoothAudio else Icons.Rounded.Speaker,
                            contentDescription = "Refresh audio output route",
                            modifier = Modifier.size(16.dp),
                            tint = if (radioState.isBluetoothOutput) NordicCyan else RuneAmber
                        )
                        // The route name is shown exactly as radioState provides it, on one line.
                        Text(
                            text = radioState.audioOutputRoute,
                            color = if (radioState.isBluetoothOutput) NordicCyan else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // Sleep timer cycles off -> 15 -> 30 -> 60 -> off
                val nextSleepMinutes = when (radioState.sleepTimerMinutesLeft) {
                    // The next value comes from the minutes remaining, not from the last chosen
                    // setting. With 12 minutes left a tap sets 30. With 45 or 60 left it turns the
                    // timer off. A 30-minute timer that has run down to 14 moves to 30, not 60.
                    // Negative values fall to else and also send 0.
                    0 -> 15
                    in 1..15 -> 30
                    in 16..30 -> 60
                    else -> 0
                }
                Surface(
                    modifier = Modifier
                        .border(1.dp, if (radioState.sleepTimerMinutesLeft > 0) RuneAmber else MonolithBorder, RoundedCornerShape(10.dp))
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            // An absolute minute count is sent, and 0 means switch the timer off.
                            onSetSleepTimer(nextSleepMinutes)
                        }
                        .testTag("radio_sleep_timer_chip"),
                    shape = RoundedCornerShape(10.dp),
                    color = if (radioState.sleepTimerMinutesLeft > 0) RuneAmber.copy(alpha = 0.16f) else MonolithElevated
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Bedtime,
                            contentDescription = "Cycle sleep timer",
                            modifier = Modifier.size(15.dp),
                            tint = if (radioState.sleepTimerMinutesLeft > 0) RuneAmber else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The label shows the live countdown, such as "12m", and switches to
                        // "Sleep Off" once the minutes reach zero.
                        Text(
                            text = if (radioState.sleepTimerMinutesLeft > 0) "${radioState.sleepTimerMinutesLeft}m" else "Sleep Off",
                            color = if (radioState.sleepTimerMinutesLeft > 0) RuneAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // The DSP heading is a fixed label, and its icon is decorative, with no content
            // description.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Rounded.Equalizer, contentDescription = null, modifier = Modifier.size(15.dp), tint = EmeraldSignal)
                Text(
                    text = "HARDWARE DSP & BASSBOOST · VOLATILE RAM BUFFER (ZERO DISK)",
                    color = EmeraldSignal,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.height(6.dp))
            // RadioDspPreset.entries lists every enum constant in declaration order. The row
            // scrolls sideways when the chips overflow.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(RadioDspPreset.entries) { preset ->
                    val selected = radioState.dspPreset == preset
                    // A chip is highlighted when it equals radioState.dspPreset. Tapping the chip
                    // that is already selected still calls onSelectDspPreset.
                    Surface(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, if (selected) EmeraldSignal else MonolithBorder, RoundedCornerShape(8.dp))
                            .clickable { onSelectDspPreset(preset) },
                        shape = RoundedCornerShape(8.dp),
                        color = if (selected) EmeraldSignal.copy(alpha = 0.18f) else ObsidianVoid.copy(alpha = 0.55f)
                    ) {
                        Text(
                            text = preset.label,
                            color = if (selected) EmeraldSignal else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                        )
                    }
                }
            }
        }
    }
}
