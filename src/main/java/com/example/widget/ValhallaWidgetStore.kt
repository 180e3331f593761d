/*
 * Keeps one snapshot of the home-screen widget's data in a private SharedPreferences file and
 * rebuilds it from live ValhallaRuntimeBus state. scheduleSync hands work to a background scope,
 * which calls syncAllWidgetsNow. That call captures fresh values, falling back to the last stored
 * snapshot for anything the bus lacks, then saves them and asks Glance to redraw every
 * ValhallaWidget. The key constants below are the only link between the save and load paths, so
 * both must use the same names.
 */
package com.example.widget

import android.content.Context
import android.util.Log

import androidx.glance.appwidget.updateAll

import com.example.audio.RadioPlaybackStatus
import com.example.car.ValhallaRuntimeBus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object ValhallaWidgetStore {
    private const val TAG = "ValhallaWidgetStore"
    private const val PREFS_NAME = "valhalla_widget_prefs"
    private const val KEY_WEATHER_CITY = "weather_city"
    private const val KEY_WEATHER_TEMP = "weather_temp"
    private const val KEY_WEATHER_COND = "weather_cond"
    private const val KEY_MESH_SUMMARY = "mesh_summary"
    private const val KEY_DEFENSE_STATUS = "defense_status"
    private const val KEY_XONK_MICROS = "xonk_micros"
    private const val KEY_RADIO_NAME = "radio_name"
    private const val KEY_RADIO_PLAYING = "radio_playing"
    private const val KEY_COMPANION_NAME = "companion_name"
    private const val KEY_UPDATED_TIME = "updated_time"

    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later scheduleSync calls
     * still run; IO suits the preference reads and writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Counts saves, so a running widget composition reads the stored snapshot again. */
    private val _saveCount = MutableStateFlow(0)
    val saveCount: StateFlow<Int> = _saveCount.asStateFlow()

    // Missing or blank stored values fall back to the built-in defaults.
    fun loadSnapshot(context: Context): ValhallaWidgetSnapshot {
        // The application context is used so that no Activity or Service context is retained.
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the string fields get blank checks; the stored long and boolean come back as saved,
        // so a stored 0 micros stays 0.
        return ValhallaWidgetSnapshot(
            weatherCity = prefs.getString(KEY_WEATHER_CITY, "Valhalla").orEmpty().ifBlank { "Valhalla" },
            weatherTempLabel = prefs.getString(KEY_WEATHER_TEMP, "--\u00b0F").orEmpty().ifBlank { "--\u00b0F" },
            weatherCondition = prefs.getString(KEY_WEATHER_COND, "Twilight Sky").orEmpty().ifBlank { "Twilight Sky" },
            meshSummary = prefs.getString(KEY_MESH_SUMMARY, "Mesh Standby").orEmpty().ifBlank { "Mesh Standby" },
            defenseStatus = prefs.getString(KEY_DEFENSE_STATUS, "SHIELD READY").orEmpty().ifBlank { "SHIELD READY" },
            xonkRemainingMicros = prefs.getLong(KEY_XONK_MICROS, 10000L),
            radioStationName = prefs.getString(KEY_RADIO_NAME, "Radio Valhalla").orEmpty().ifBlank { "Radio Valhalla" },
            isRadioPlaying = prefs.getBoolean(KEY_RADIO_PLAYING, false),
            companionName = prefs.getString(KEY_COMPANION_NAME, "Odin").orEmpty().ifBlank { "Odin" },
            updatedTimeLabel = prefs.getString(KEY_UPDATED_TIME, "Live").orEmpty().ifBlank { "Live" }
        )
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * loadSnapshot right after this sees the new values. A blank string saved here reads back as
     * its default.
     */
    fun saveSnapshot(context: Context, snapshot: ValhallaWidgetSnapshot) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_WEATHER_CITY, snapshot.weatherCity)
            .putString(KEY_WEATHER_TEMP, snapshot.weatherTempLabel)
            .putString(KEY_WEATHER_COND, snapshot.weatherCondition)
            .putString(KEY_MESH_SUMMARY, snapshot.meshSummary)
            .putString(KEY_DEFENSE_STATUS, snapshot.defenseStatus)
            .putLong(KEY_XONK_MICROS, snapshot.xonkRemainingMicros)
            .putString(KEY_RADIO_NAME, snapshot.radioStationName)
            .putBoolean(KEY_RADIO_PLAYING, snapshot.isRadioPlaying)
            .putString(KEY_COMPANION_NAME, snapshot.companionName)
            .putString(KEY_UPDATED_TIME, snapshot.updatedTimeLabel)
            .apply()
        _saveCount.update { it + 1 }
    }

    fun captureFromRuntimeBus(
        context: Context,
        companionNameOverride: String? = null,
        meshSummaryOverride: String? = null
    ): ValhallaWidgetSnapshot {
        val weather = ValhallaRuntimeBus.weatherState.value
        val xonk = ValhallaRuntimeBus.xonkState.value
        val odin = ValhallaRuntimeBus.carOdinBrief.value
        val radio = ValhallaRuntimeBus.ensureRadioController(context).state.value
        // The previous snapshot is used only to fill fields that the bus leaves blank or null.
        val existing = loadSnapshot(context)

        // A temperature of 72 gives "72°F", while null keeps the old label. A mesh override wins
        // even when blank, but a blank companion override falls back to the stored name. Once
        // captured, defense is always CLEAN or CHECK, never the READY default. Buffering counts as
        // playing. The time label is HH:mm, for example "14:05".
        return ValhallaWidgetSnapshot(
            weatherCity = weather.cityLabel.ifBlank { existing.weatherCity },
            weatherTempLabel = weather.temperatureF?.let { "${it}°F" } ?: existing.weatherTempLabel,
            weatherCondition = weather.conditionLabel.ifBlank { existing.weatherCondition },
            meshSummary = meshSummaryOverride ?: ValhallaRuntimeBus.gatewaySummary.value,
            defenseStatus = if (odin.defenseClean) "SHIELD CLEAN" else "CHECK SHIELD",
            xonkRemainingMicros = xonk.remainingMicros.toLong(),
            radioStationName = radio.currentStation?.name ?: existing.radioStationName,
            isRadioPlaying = radio.status is RadioPlaybackStatus.Playing ||
                radio.status is RadioPlaybackStatus.Buffering,
            companionName = companionNameOverride?.takeIf { it.isNotBlank() } ?: existing.companionName,
            updatedTimeLabel = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        )
    }

    /**
     * This is a suspend function because Glance's updateAll suspends.
     */
    suspend fun syncAllWidgetsNow(
        context: Context,
        companionNameOverride: String? = null,
        meshSummaryOverride: String? = null
    ) {
        val appContext = context.applicationContext
        val snapshot = captureFromRuntimeBus(appContext, companionNameOverride, meshSummaryOverride)
        saveSnapshot(appContext, snapshot)
        // The snapshot is already saved at this point, so a failed refresh is only logged and the
        // widgets can still read the new data on their next update.
        runCatching { ValhallaWidget().updateAll(appContext) }
            .onFailure { Log.w(TAG, "Unable to refresh ValhallaWidget instances", it) }
    }

    /**
     * Returns at once. Several calls may run in parallel, and nothing orders their saves.
     */
    fun scheduleSync(
        context: Context,
        companionNameOverride: String? = null,
        meshSummaryOverride: String? = null
    ) {
        val appContext = context.applicationContext
        // Only the application context is captured by the coroutine, so the caller's context is
        // not held while the sync runs.
        scope.launch {
            syncAllWidgetsNow(appContext, companionNameOverride, meshSummaryOverride)
        }
    }
}
