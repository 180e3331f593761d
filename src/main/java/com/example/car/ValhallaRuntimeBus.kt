package com.example.car

import android.content.Context
import com.example.audio.RadioPlayerController
import com.example.data.CitadelDefaults
import com.example.data.RadioStation
import com.example.data.XonkSessionState
import com.example.network.DeepgramVoiceService
import com.example.network.EdgeProbeService
import com.example.network.GlobalFeedItem
import com.example.network.LiveWeatherState
import com.example.network.SpacePortalService
import com.example.network.SpacePortalUiState
import com.example.network.WeatherAtmosphereService
import com.example.security.OdinDefenseScanReport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Shared in-process bus holding one state source for the car UI. */
object ValhallaRuntimeBus {
    @Volatile
    private var radioController: RadioPlayerController? = null
    @Volatile
    private var deepgramService: DeepgramVoiceService? = null
    @Volatile
    private var weatherService: WeatherAtmosphereService? = null

    /**
     * Created eagerly with the object and used only by boostSpaceFromCar.
     */
    private val spacePortalService = SpacePortalService()

    /**
     * Used only by runCarGatewaySweep to probe endpoints one at a time.
     */
    private val edgeProbeService = EdgeProbeService()

    private val _spaceState = MutableStateFlow(SpacePortalUiState())
    val spaceState: StateFlow<SpacePortalUiState> = _spaceState.asStateFlow()

    private val _weatherState = MutableStateFlow(LiveWeatherState())
    val weatherState: StateFlow<LiveWeatherState> = _weatherState.asStateFlow()

    private val _xonkState = MutableStateFlow(XonkSessionState(true, 10000, 0))
    val xonkState: StateFlow<XonkSessionState> = _xonkState.asStateFlow()

    private val _solanaSummary = MutableStateFlow("Solana Vault · Tap Sync on Phone")
    val solanaSummary: StateFlow<String> = _solanaSummary.asStateFlow()

    private val _gatewaySummary = MutableStateFlow("ValOS Mesh · Ready")
    val gatewaySummary: StateFlow<String> = _gatewaySummary.asStateFlow()

    private val _likedFeedItems = MutableStateFlow<List<GlobalFeedItem>>(emptyList())
    val likedFeedItems: StateFlow<List<GlobalFeedItem>> = _likedFeedItems.asStateFlow()

    private val _carOdinBrief = MutableStateFlow(CarOdinBrief())
    val carOdinBrief: StateFlow<CarOdinBrief> = _carOdinBrief.asStateFlow()

    private val _customStations = MutableStateFlow<List<RadioStation>>(emptyList())
    val customStations: StateFlow<List<RadioStation>> = _customStations.asStateFlow()

    /**
     * Double-checked creation: the unlocked read returns an existing controller cheaply, and the
     * re-check inside the lock makes sure that two racing callers create only one. All three
     * ensure methods lock on this object. The application context is stored so the singleton never
     * holds an Activity.
     */
    fun ensureRadioController(context: Context): RadioPlayerController {
        radioController?.let { return it }
        return synchronized(this) {
            radioController ?: RadioPlayerController(context.applicationContext).also {
                radioController = it
            }
        }
    }

    fun ensureDeepgramService(context: Context): DeepgramVoiceService {
        deepgramService?.let { return it }
        return synchronized(this) {
            deepgramService ?: DeepgramVoiceService(context.applicationContext).also {
                deepgramService = it
            }
        }
    }

    fun ensureWeatherService(context: Context): WeatherAtmosphereService {
        weatherService?.let { return it }
        return synchronized(this) {
            weatherService ?: WeatherAtmosphereService(context.applicationContext).also {
                weatherService = it
            }
        }
    }

    /**
     * Each publish method replaces the whole value. StateFlow skips a value equal to the current
     * one, so republishing equal data does not wake collectors.
     */
    fun publishSpaceState(state: SpacePortalUiState) {
        _spaceState.value = state
    }

    fun publishWeather(weather: LiveWeatherState) {
        _weatherState.value = weather
    }

    fun publishXonk(session: XonkSessionState) {
        _xonkState.value = session
    }

    fun publishSolanaSummary(summary: String) {
        _solanaSummary.value = summary
    }

    fun publishGatewaySummary(summary: String) {
        _gatewaySummary.value = summary
    }

    fun publishLikedItems(items: List<GlobalFeedItem>) {
        _likedFeedItems.value = items
    }

    fun publishCustomStations(stations: List<RadioStation>) {
        _customStations.value = stations
    }

    fun publishOdinDefense(report: OdinDefenseScanReport?) {
        // A null report is ignored, so the previous brief stays visible.
        report ?: return
        // The spoken text interpolates raw values, e.g. a clean report with threat score 12 reads
        // "Odin Defense status: <status>. Malware clean is true. Threat score 12 out of 100.
        // Neurons: <load>." The boolean is spoken as "true" or "false".
        _carOdinBrief.value = CarOdinBrief(
            headline = report.overallStatus,
            spokenSummary = buildString {
                append("Odin Defense status: ")
                append(report.overallStatus)
                append(". Malware clean is ")
                append(report.malwareClean)
                append(". Threat score ")
                append(report.threatScore)
                append(" out of 100. Neurons: ")
                append(report.neuronLoadStatus)
                append(".")
            },
            defenseClean = report.malwareClean,
            timestampLabel = report.timestampLabel,
        )
    }

    /**
     * Manual briefs always carry the fixed label "Live" in place of a report timestamp, and count
     * as clean unless the caller passes false.
     */
    fun publishCarBrief(headline: String, spokenSummary: String, clean: Boolean = true) {
        _carOdinBrief.value = CarOdinBrief(
            headline = headline,
            spokenSummary = spokenSummary,
            defenseClean = clean,
            timestampLabel = "Live",
        )
    }

    /**
     * The default lane is read from the current state at call time. The boost flag is set before
     * the suspending probe so collectors see the boost right away. The state the service returns
     * is then published and replaces that interim copy.
     */
    suspend fun boostSpaceFromCar(lane: String = spaceState.value.activeAiLane): SpacePortalUiState {
        _spaceState.value = _spaceState.value.copy(isBoostActive = true)
        return spacePortalService.probeAndBoostSpace(activeLane = lane, boostEnabled = true)
            .also(::publishSpaceState)
    }

    suspend fun runCarGatewaySweep(): String {
        // take(5) yields fewer targets if fewer endpoints exist, and the summary's denominator
        // follows targets.size, so an empty list gives "0 of 0".
        val targets = CitadelDefaults.builtInEndpoints.take(5)
        var up = 0
        var minLat: Long? = null
        for (endpoint in targets) {
            val result = edgeProbeService.probeEndpoint(endpoint)
            if (result.isReachable) {
                up++
                val lat = result.latencyMs
                val currentMin = minLat
                // Only reachable probes that report a latency compete for the minimum. For
                // example, reachable latencies 40, null and 25 give "3 of 5 ValOS gateways online
                // (25ms edge)" if two probes failed. With no latency at all the text shows "--ms".
                if (lat != null && (currentMin == null || lat < currentMin)) minLat = lat
            }
        }
        val summary = "$up of ${targets.size} ValOS gateways online (${minLat ?: "--"}ms edge)"
        _gatewaySummary.value = summary
        return summary
    }

    /** Built-in stations followed by custom ones, without duplicate ids. */
    fun allStations(): List<RadioStation> =
        (CitadelDefaults.builtInStations + _customStations.value).distinctBy { it.id }

    fun skipRadioFromCar(context: Context, delta: Int) {
        val ctrl = ensureRadioController(context)
        val stations = allStations()
        // This guard also prevents the modulo by zero below.
        if (stations.isEmpty()) return
        val currentId = ctrl.state.value.currentStation?.id
        // With no current station, or one missing from the list, indexOfFirst gives -1, which is
        // clamped to 0. Skipping forward by 1 from there therefore lands on index 1.
        val currentIdx = stations.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        // Adding size before the second modulo keeps negative deltas in range. For example, size
        // 4, index 0 and delta -1 gives (-1 % 4 + 4) % 4 = 3, which wraps to the last station.
        val nextIdx = ((currentIdx + delta) % stations.size + stations.size) % stations.size
        ctrl.playStation(stations[nextIdx])
    }
}
