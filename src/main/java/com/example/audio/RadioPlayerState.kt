package com.example.audio

import com.example.data.RadioStation

/**
 * State of the radio player: current station, playback status and output settings.
 */
data class RadioPlayerState(
    val currentStation: RadioStation? = null,
    val status: RadioPlaybackStatus = RadioPlaybackStatus.Idle,
    val volume: Float = 0.85f,
    val dspPreset: RadioDspPreset = RadioDspPreset.SYNTHWAVE,
    val audioOutputRoute: String = "Device Speaker",
    val isBluetoothOutput: Boolean = false,
    val sleepTimerMinutesLeft: Int = 0,
    val recentStations: List<RadioStation> = emptyList()
)
