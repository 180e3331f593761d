/*
 * Streams internet radio through one MediaPlayer and publishes everything the UI needs as a single
 * immutable RadioPlayerState in a StateFlow. playStation checks the stream URL twice, first
 * synchronously and then on the IO dispatcher, and then builds the player in a main-thread
 * coroutine. The prepared, error and completion callbacks then move the status from Buffering to
 * Playing, Error or Idle. Equalizer and bass boost effects are bound to the player's audio session
 * and torn down whenever the player is. Audio focus is requested before each play and abandoned on
 * stop or release, and a sleep-timer coroutine calls stop when it reaches zero.
 */
package com.example.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.os.Build
import android.util.Log
import com.example.data.RadioStation
import com.example.security.NetworkUrlGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The context is optional; with null there is no AudioManager, so route detection and focus
 * handling return early while playback itself still works.
 */
private const val TAG = "RadioPlayerController"

class RadioPlayerController(context: Context? = null) {

    /**
     * Only the application context is kept, so the controller does not hold on to a shorter-lived
     * context passed in.
     */
    private val appContext: Context? = context?.applicationContext
    private val audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var mediaPlayer: MediaPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    private var prepareJob: Job? = null
    private var sleepJob: Job? = null
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null

    /**
     * SupervisorJob keeps a failing job from cancelling its siblings, and Main.immediate means
     * state writes and MediaPlayer calls run on the main thread, starting at once when already
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(RadioPlayerState())
    val state: StateFlow<RadioPlayerState> = _state.asStateFlow()

    /**
     * A transient loss lowers the player to 20% volume and keeps it playing, while a permanent
     * loss stops fully. Regaining focus restores the volume held in state, so a setVolume made
     * meanwhile is honoured. Other focus codes leave the player unchanged.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> runCatching { mediaPlayer?.setVolume(0.2f, 0.2f) }
            AudioManager.AUDIOFOCUS_LOSS -> stop()
            AudioManager.AUDIOFOCUS_GAIN -> {
                val vol = _state.value.volume
                runCatching { mediaPlayer?.setVolume(vol, vol) }
            }
        }
    }

    init {
        // Runs once so routeLabel is filled before the first observer reads state.
        refreshAudioRoute()
    }

    fun refreshAudioRoute() {
        val manager = audioManager ?: return
        val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Bluetooth wins over wired, which wins over the speaker. With both a Bluetooth and a USB
        // headset connected, the label becomes "Bluetooth · <name>" and bluetoothConnected is
        // true.
        val bluetooth = devices.firstOrNull { device ->
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && device.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
        }
        val wired = devices.firstOrNull { device ->
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                device.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
        val routeLabel = when {
            bluetooth != null -> "Bluetooth · ${bluetooth.productName ?: "Wireless Audio"}"
            wired != null -> "Wired Audio · ${wired.productName ?: "Headset"}"
            else -> "Device Speaker"
        }
        _state.value = _state.value.copy(audioOutputRoute = routeLabel, isBluetoothOutput = bluetooth != null)
    }

    fun playStation(station: RadioStation) {
        val activeStation = _state.value.currentStation
        // Tapping the station that is already playing acts as a toggle; the same station while
        // Buffering or in Error is restarted instead.
        if (activeStation?.id == station.id && _state.value.status is RadioPlaybackStatus.Playing) {
            stop()
            return
        }

        // Block unsafe / disallowed stream destinations before any player setup or logging.
        if (!NetworkUrlGuard.isSafeWebNavigationUrl(station.streamUrl)) {
            // The station is still recorded as current so the UI can show which one was blocked;
            // recents and audio focus are left alone.
            _state.value = _state.value.copy(
                currentStation = station,
                status = RadioPlaybackStatus.Error("Blocked unsafe radio stream URL (public https:// required).")
            )
            return
        }

        // The pending prepare is cancelled first so an earlier launch still validating returns
        // without creating a player. The old player and its effects are released before focus is
        // requested, so two streams never overlap.
        prepareJob?.cancel()
        refreshAudioRoute()
        releasePlayer()
        requestFocus()

        // Keeps the newest first, drops duplicates by id and caps the list at six: recents [B, A,
        // C] plus A gives [A, B, C].
        val recent = (listOf(station) + _state.value.recentStations.filterNot { it.id == station.id }).take(6)
        _state.value = _state.value.copy(
            currentStation = station,
            status = RadioPlaybackStatus.Buffering,
            recentStations = recent
        )

        // Inside apply, this is the MediaPlayer, so the callbacks reach the controller's state
        // through parent.
        val parent = this
        prepareJob = scope.launch {
            // The player opens the cleanUrl returned by this validation, not the raw streamUrl.
            val validation = withContext(Dispatchers.IO) {
                NetworkUrlGuard.validateHttpsPublicUrl(station.streamUrl)
            }
            // Covers a stop, release or newer playStation that cancelled this job while validation
            // ran.
            if (!isActive) return@launch
            if (validation is NetworkUrlGuard.ValidationResult.Rejected) {
                _state.value = _state.value.copy(
                    status = RadioPlaybackStatus.Error("Blocked radio stream: ${validation.reason}")
                )
                return@launch
            }
            // Any result that is not Rejected is treated as Valid here.
            val safeStreamUrl = (validation as NetworkUrlGuard.ValidationResult.Valid).cleanUrl

            try {
                // mediaPlayer is assigned only after the apply block finishes; if setDataSource
                // throws, the partly built player is never stored.
                mediaPlayer = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                    setDataSource(safeStreamUrl) // URL validated by NetworkUrlGuard
                    val vol = _state.value.volume
                    setVolume(vol, vol)
                    setOnPreparedListener { mp ->
                        attachDsp(mp.audioSessionId, _state.value.dspPreset)
                        mp.start()
                        _state.value = _state.value.copy(status = RadioPlaybackStatus.Playing)
                    }
                    setOnErrorListener { _, what, extra ->
                        Log.e(
                            TAG,
                            "MediaPlayer error: what=$what extra=$extra for ${safeStreamUrl}"
                        )
                        parent._state.value = parent._state.value.copy(
                            status = RadioPlaybackStatus.Error("Stream unavailable (code $what). Try another station.")
                        )
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener, which would overwrite Error with Idle.
                        true
                    }
                    setOnCompletionListener {
                        parent._state.value = parent._state.value.copy(status = RadioPlaybackStatus.Idle)
                    }
                    // prepareAsync returns at once; the outcome arrives through the listeners on
                    // the main looper that created the player.
                    prepareAsync()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize stream $safeStreamUrl", e)
                _state.value = _state.value.copy(
                    status = RadioPlaybackStatus.Error(e.localizedMessage ?: "Unable to connect to stream.")
                )
            }
        }
    }

    fun setDspPreset(preset: RadioDspPreset) {
        _state.value = _state.value.copy(dspPreset = preset)
        // Reading audioSessionId can throw in a bad player state, and that case is treated as
        // having no session. The preset is stored regardless and applies on the next prepare.
        val playerSessionId = runCatching { mediaPlayer?.audioSessionId }.getOrNull()
        if (playerSessionId != null && playerSessionId != AudioManager.AUDIO_SESSION_ID_GENERATE) {
            attachDsp(playerSessionId, preset)
        }
    }

    /**
     * With minutes 2, state shows 1 after 60 s and 0 after 120 s, and then stop runs. Zero or a
     * negative value only cancels the timer.
     */
    fun setSleepTimerMinutes(minutes: Int) {
        sleepJob?.cancel()
        if (minutes <= 0) {
            _state.value = _state.value.copy(sleepTimerMinutesLeft = 0)
            return
        }
        _state.value = _state.value.copy(sleepTimerMinutesLeft = minutes)
        sleepJob = scope.launch {
            var remaining = minutes
            // Count down one minute at a time, then stop playback.
            while (remaining > 0 && isActive) {
                delay(60_000)
                remaining--
                _state.value = _state.value.copy(sleepTimerMinutesLeft = remaining)
            }
            // stop cancels sleepJob, which is this coroutine; that only marks it cancelled, and
            // stop's synchronous body still completes.
            if (isActive) stop()
        }
    }

    private fun attachDsp(audioSessionId: Int, preset: RadioDspPreset) {
        // Old effects are released first, so at most one equalizer and one bass boost exist at a
        // time.
        releaseDsp()
        if (audioSessionId <= 0) return

        // Each effect sits in its own runCatching, so an unsupported effect leaves its field null
        // without breaking playback.
        runCatching {
            equalizer = Equalizer(0, audioSessionId).apply {
                enabled = true
                val bands = numberOfBands.toInt()
                val limits = bandLevelRange
                val minLevel = limits[0]
                val maxLevel = limits[1]
                for (band in 0 until bands) {
                    val offset = preset.bandOffsetsMillibels.getOrElse(band) { 0 }
                    // Levels are clamped to the device range: with a range of -1500..1500, an
                    // offset of 2000 becomes 1500. Bands beyond the preset's list get 0.
                    val clamped = offset.coerceIn(minLevel.toInt(), maxLevel.toInt()).toShort()
                    setBandLevel(band.toShort(), clamped)
                }
            }
        }

        runCatching {
            bassBoost = BassBoost(0, audioSessionId).apply {
                enabled = preset.bassStrength > 0
                if (strengthSupported) setStrength(preset.bassStrength.coerceIn(0, 1000).toShort())
            }
        }
    }

    private fun releaseDsp() {
        runCatching { equalizer?.release() }
        equalizer = null
        runCatching { bassBoost?.release() }
        bassBoost = null
    }

    private fun requestFocus() {
        val manager = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is kept in a field because abandonAudioFocusRequest needs the same
            // object.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()
            manager.requestAudioFocus(focusRequest!!)
        } else {
            // Before API 26, focus is tied to the listener, and abandonFocus passes that same
            // listener back.
            @Suppress("DEPRECATION")
            manager.requestAudioFocus(
                focusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    private fun abandonFocus() {
        val manager = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { manager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            manager.abandonAudioFocus(focusChangeListener)
        }
    }

    fun setVolume(volume: Float) {
        // An input of 1.4 is stored and applied as 1.0.
        val clamped = volume.coerceIn(0f, 1f)
        _state.value = _state.value.copy(volume = clamped)
        // Player may be absent (stopped/idle) — never crash; state is still persisted.
        try {
            mediaPlayer?.setVolume(clamped, clamped)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to set volume", e)
        }
    }

    /**
     * stop keeps the station, recents, volume and preset, while release resets the whole state to
     * defaults. Each step tolerates there being no player or job.
     */
    fun stop() {
        prepareJob?.cancel()
        sleepJob?.cancel()
        releasePlayer()
        abandonFocus()
        // Keep the current station after stopping.
        _state.value = _state.value.copy(
            status = RadioPlaybackStatus.Idle,
            sleepTimerMinutesLeft = 0
        )
    }

    fun release() {
        prepareJob?.cancel()
        sleepJob?.cancel()
        releasePlayer()
        abandonFocus()
        _state.value = RadioPlayerState()
    }

    private fun releasePlayer() {
        // Effects go first because they are bound to this player's session.
        releaseDsp()
        try {
            mediaPlayer?.apply {
                // stop is called only while playing, since MediaPlayer throws
                // IllegalStateException from some states.
                if (isPlaying) stop()
                reset()
                release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing MediaPlayer", e)
        } finally {
            // The field is cleared even after an exception, so the next play always builds a fresh
            // player.
            mediaPlayer = null
        }
    }
}
