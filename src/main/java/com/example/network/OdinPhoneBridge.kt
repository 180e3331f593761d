/*
 * Connects a command layer to Android phone features in two ways. It builds a PhoneLiveTelemetry
 * snapshot of device state, and it carries out named actions through system intents, the torch,
 * the clipboard or callbacks supplied by the caller. readTelemetry guards each system query, so a
 * missing or failing service gives a default value instead of an exception. executePhoneAction
 * normalises the action name and routes it to a private launcher; most launchers end in
 * startExternalIntent, which turns any launch failure into an unsuccessful PhoneActionResult. The
 * only mutable state is isFlashlightOn, which toggleTorch writes and readTelemetry reports back.
 */
package com.example.network

import android.app.ActivityManager
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import com.example.audio.RadioPlaybackStatus
import com.example.audio.RadioPlayerState
import java.util.Locale

class OdinPhoneBridge(context: Context) {
    /**
     * The application context is held instead of the given one, so no caller's activity is kept
     * alive; starting activities from it is why startExternalIntent adds FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext
    /**
     * Reflects only torch changes made through toggleTorch, and is volatile so a read on another
     * thread sees the latest write.
     */
    @Volatile
    private var isFlashlightOn = false

    /**
     * Gathers every field fresh on each call and keeps no cache; the radio and network parts come
     * straight from the caller's arguments.
     */
    fun readTelemetry(radioState: RadioPlayerState, networkStatus: DeviceNetworkStatus): PhoneLiveTelemetry {
        // 1. Battery level and charging status
        val batteryStatus: Intent? = try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without leaving anything registered.
            appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (_: Throwable) {
            null
        }
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        // Coercing the scale to at least 1 prevents a division by zero; a missing intent falls
        // back to 100.
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100)?.coerceAtLeast(1) ?: 100
        // The level is scaled to a percentage, e.g. level 45 with scale 50 gives 90; an unknown
        // level (-1) is reported as 100.
        val percent = if (level >= 0) (level * 100f / scale).toInt().coerceIn(0, 100) else 100
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging, so a plugged-in phone at 100% still reads true.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

        // 2. Power save mode
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val isPowerSave = try {
            powerManager?.isPowerSaveMode ?: false
        } catch (_: Throwable) {
            false
        }

        // 3. Available RAM
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        try {
            // If the service is missing or the call fails, memInfo keeps its defaults, so availMem
            // stays 0 and the result is 0 MB.
            activityManager?.getMemoryInfo(memInfo)
        } catch (_: Throwable) {}
        // Integer division to mebibytes, e.g. 3,221,225,472 bytes gives 3072.
        val availableRamMb = memInfo.availMem / (1024L * 1024L)

        // 4. Storage
        val freeStorage = try {
            val stat = StatFs(Environment.getDataDirectory().path)
            // Free space on the data partition in gibibytes as a Double; any failure reports 0.0.
            stat.availableBytes / (1024.0 * 1024.0 * 1024.0)
        } catch (_: Throwable) {
            0.0
        }

        // 5. Bluetooth
        val btManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val isBtEnabled = try {
            // A device without Bluetooth has a null adapter, which yields false.
            btManager?.adapter?.isEnabled ?: false
        } catch (_: Throwable) {
            false
        }

        // 6. Device and OS details
        val deviceManufacturer = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
        // Prevents a duplicated brand: a model that already begins with the manufacturer is kept
        // as is, otherwise "Google" plus "Pixel 7" gives "Google Pixel 7".
        val deviceModel = if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) {
            Build.MODEL
        } else {
            "$deviceManufacturer ${Build.MODEL}"
        }
        val patch = Build.VERSION.SECURITY_PATCH
        val androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

        // The route is always present; the playing suffix is appended only in the Playing status,
        // with a fixed name when no station is set.
        val radioRouteDesc = buildString {
            append(radioState.audioOutputRoute)
            if (radioState.status is RadioPlaybackStatus.Playing) {
                append(" · Playing ${radioState.currentStation?.name ?: "Radio Valhalla"}")
            }
        }

        // Arguments are positional, so their order must match the PhoneLiveTelemetry constructor.
        return PhoneLiveTelemetry(
            deviceModel,
            androidVersion,
            patch,
            percent,
            isCharging,
            isPowerSave,
            availableRamMb,
            freeStorage,
            isBtEnabled,
            isFlashlightOn,
            radioRouteDesc,
            if (networkStatus.isOnline) "${networkStatus.transportLabel} (Online)" else "Offline"
        )
    }

    /**
     * Synchronous dispatcher; actions handled by the host app are forwarded to the callbacks, and
     * the result reports success as soon as the callback returns.
     */
    fun executePhoneAction(
        actionRaw: String,
        argRaw: String,
        onNavigateTab: (String) -> Unit,
        onControlRadio: (String) -> Unit,
        onRunLokiSearch: (String) -> Unit
    ): PhoneActionResult {
        // Action names match case-insensitively, while the argument keeps its case except for
        // NAVIGATE_TAB.
        val action = actionRaw.trim().uppercase(Locale.US)
        val arg = argRaw.trim()

        return when (action) {
            "DIAL_NUMBER" -> launchDialer(arg)
            "COMPOSE_SMS" -> launchSmsComposer(arg)
            "SEND_EMAIL" -> launchEmailComposer(arg)
            "SET_TIMER" -> launchTimer(arg)
            "SET_ALARM" -> launchAlarm(arg)
            "OPEN_MAPS" -> launchMaps(arg)
            "CREATE_EVENT" -> launchCalendarInsert(arg)
            "OPEN_CAMERA" -> launchCamera()
            "OPEN_SETTINGS" -> launchSettings(arg)
            "TORCH" -> toggleTorch(arg)
            "COPY_TEXT" -> copyToClipboard(arg)
            "SHARE_TEXT" -> launchShareSheet(arg)
            "PLAY_RADIO" -> {
                onControlRadio(arg)
                // "stop" matches in any case; a blank argument is shown as "Live" in the message
                // but is still passed to the callback blank.
                PhoneActionResult(true, action, if (arg.equals("stop", true)) "Stopped Radio Valhalla." else "Routed Radio Valhalla (${arg.ifBlank { "Live" }}).")
            }
            "NAVIGATE_TAB" -> {
                // The callback receives the upper-cased tab name, while the message echoes the
                // argument as typed.
                val cleanTab = arg.uppercase(Locale.US)
                onNavigateTab(cleanTab)
                PhoneActionResult(true, action, "Opened ValhallaOS workspace: $arg")
            }
            "LOKI_SEARCH", "WEB_SEARCH" -> {
                // Both action names share one callback, and a blank query is rejected without
                // invoking it.
                if (arg.isNotBlank()) {
                    onRunLokiSearch(arg)
                    PhoneActionResult(true, action, "Ran Loki search for \"$arg\"")
                } else {
                    PhoneActionResult(false, action, "Search query was empty.")
                }
            }
            else -> PhoneActionResult(false, action, "Unsupported phone action: $action")
        }
    }

    /**
     * The label is returned only when startActivity does not throw; reaching the target app is not
     * confirmed beyond that.
     */
    private fun startExternalIntent(intent: Intent, label: String, action: String): PhoneActionResult {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            appContext.startActivity(intent)
            PhoneActionResult(true, action, label)
        } catch (err: Throwable) {
            // Typically an ActivityNotFoundException when no installed app handles the intent; a
            // null message falls back to the generic text.
            PhoneActionResult(false, action, err.localizedMessage ?: "No Android app found to handle $action")
        }
    }

    private fun launchDialer(rawNumber: String): PhoneActionResult {
        // Keeps digits and + * # -, so "(555) 123-4567" becomes "555123-4567".
        val number = rawNumber.filter { it.isDigit() || it in setOf('+', '*', '#', '-') }
        // An empty number still opens the dialer, just with no digits filled in.
        val uri = if (number.isNotBlank()) Uri.parse("tel:$number") else Uri.parse("tel:")
        val intent = Intent(Intent.ACTION_DIAL, uri)
        return startExternalIntent(intent, if (number.isNotBlank()) "Opened phone dialer for $number" else "Opened phone dialer", "DIAL_NUMBER")
    }

    private fun launchSmsComposer(arg: String): PhoneActionResult {
        // Expects "number|body"; without a pipe the whole argument becomes the body and the
        // recipient is left empty.
        val parts = arg.split("|", limit = 2)
        val to = if (parts.size == 2) parts[0].filter { it.isDigit() || it == '+' } else ""
        val body = if (parts.size == 2) parts[1].trim() else arg
        val uri = Uri.parse("smsto:$to")
        val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
            if (body.isNotBlank()) putExtra("sms_body", body)
        }
        return startExternalIntent(intent, "Opened Messages composer", "COMPOSE_SMS")
    }

    private fun launchEmailComposer(arg: String): PhoneActionResult {
        // Expects "to|subject|body" with no split limit, so any text after a third pipe is dropped
        // from the body.
        val parts = arg.split("|")
        val to = parts.getOrNull(0)?.trim() ?: ""
        val subject = parts.getOrNull(1)?.trim() ?: ""
        val body = parts.getOrNull(2)?.trim() ?: ""
        // The address is URI-encoded before being placed in the mailto URI.
        val uri = Uri.parse("mailto:${Uri.encode(to)}")
        val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
            if (subject.isNotBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
            if (body.isNotBlank()) putExtra(Intent.EXTRA_TEXT, body)
        }
        return startExternalIntent(intent, "Opened email composer", "SEND_EMAIL")
    }

    private fun launchTimer(arg: String): PhoneActionResult {
        val parts = arg.split("|", limit = 2)
        // Expects "seconds|label"; the length is clamped to one day, so "90000" gives 86400, and
        // non-numeric input gives 60.
        val seconds = parts[0].trim().toIntOrNull()?.coerceIn(1, 86400) ?: 60
        val label = parts.getOrNull(1)?.trim().orEmpty().ifBlank { "Odin Timer" }
        val intent = Intent(AlarmClock.ACTION_SET_TIMER).apply {
            putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            putExtra(AlarmClock.EXTRA_MESSAGE, label)
            // Leaving the clock app's UI visible lets the user confirm the timer instead of having
            // it start silently.
            putExtra(AlarmClock.EXTRA_SKIP_UI, false)
        }
        return startExternalIntent(intent, "Prepared ${seconds}s timer ($label)", "SET_TIMER")
    }

    private fun launchAlarm(arg: String): PhoneActionResult {
        val parts = arg.split("|", limit = 2)
        // Expects "H:M|label", e.g. "7:30|Gym" gives 07:30; out-of-range parts clamp ("25:99"
        // gives 23:59) and unparsable ones default to 08:00.
        val timeParts = parts[0].trim().split(":")
        val hour = timeParts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 8
        val minute = timeParts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        val label = parts.getOrNull(1)?.trim().orEmpty().ifBlank { "Odin Alarm" }
        val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
            putExtra(AlarmClock.EXTRA_HOUR, hour)
            putExtra(AlarmClock.EXTRA_MINUTES, minute)
            putExtra(AlarmClock.EXTRA_MESSAGE, label)
            putExtra(AlarmClock.EXTRA_SKIP_UI, false)
        }
        return startExternalIntent(intent, "Prepared alarm %02d:%02d (%s)".format(Locale.US, hour, minute, label), "SET_ALARM")
    }

    private fun launchMaps(query: String): PhoneActionResult {
        // A blank query falls back to a default search, although the message still quotes the
        // original blank query.
        val encoded = Uri.encode(query.ifBlank { "coffee near me" })
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$encoded"))
        return startExternalIntent(intent, "Opened Maps for \"$query\"", "OPEN_MAPS")
    }

    private fun launchCalendarInsert(arg: String): PhoneActionResult {
        // Expects "title|description"; a description that is blank after trimming is not added.
        val parts = arg.split("|", limit = 2)
        val title = parts[0].trim().ifBlank { "ValhallaOS Reminder" }
        val description = parts.getOrNull(1)?.trim() ?: ""
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
            putExtra(CalendarContract.Events.TITLE, title)
            if (description.isNotBlank()) {
                putExtra(CalendarContract.Events.DESCRIPTION, description)
            }
        }
        return startExternalIntent(intent, "Opened calendar event: $title", "CREATE_EVENT")
    }

    private fun launchCamera(): PhoneActionResult {
        // No output URI is supplied, so the camera app handles the capture result itself.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        return startExternalIntent(intent, "Opened device camera", "OPEN_CAMERA")
    }

    private fun launchSettings(panelRaw: String): PhoneActionResult {
        val panel = panelRaw.trim().lowercase(Locale.US)
        // Substring checks run top to bottom and the first match wins, e.g. "bluetooth power"
        // opens Bluetooth; anything unmatched opens the main settings screen.
        val action = when {
            panel.contains("wifi") -> Settings.ACTION_WIFI_SETTINGS
            panel.contains("blue") -> Settings.ACTION_BLUETOOTH_SETTINGS
            panel.contains("sound") || panel.contains("volume") -> Settings.ACTION_SOUND_SETTINGS
            panel.contains("display") || panel.contains("bright") -> Settings.ACTION_DISPLAY_SETTINGS
            panel.contains("battery") || panel.contains("power") -> Settings.ACTION_BATTERY_SAVER_SETTINGS
            panel.contains("loc") -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        val intent = Intent(action)
        return startExternalIntent(intent, "Opened Android $panel settings", "OPEN_SETTINGS")
    }

    private fun toggleTorch(modeRaw: String): PhoneActionResult {
        val mode = modeRaw.trim().lowercase(Locale.US)
        // Explicit words force a state; any other input, including blank, inverts the cached flag.
        val shouldEnable = when (mode) {
            "enable", "on", "true" -> true
            "disable", "off", "false" -> false
            else -> !isFlashlightOn
        }
        return try {
            // Every throw in this block, including the explicit ones, is caught below and becomes
            // a failed result.
            val cameraManager = appContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
                ?: throw IllegalStateException("Camera service unavailable")
            // Prefer a back-facing camera with a flash unit, then any camera with a flash unit
            val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                val chars = cameraManager.getCameraCharacteristics(id)
                val hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                hasFlash && facing == CameraCharacteristics.LENS_FACING_BACK
            } ?: cameraManager.cameraIdList.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: throw IllegalStateException("No hardware flashlight found on this device")

            cameraManager.setTorchMode(cameraId, shouldEnable)
            // The cached flag changes only after setTorchMode returns, so a failed call leaves it
            // untouched.
            isFlashlightOn = shouldEnable
            PhoneActionResult(true, "TORCH", if (shouldEnable) "Flashlight turned ON." else "Flashlight turned OFF.")
        } catch (err: Throwable) {
            PhoneActionResult(false, "TORCH", err.localizedMessage ?: "Unable to toggle flashlight")
        }
    }

    private fun copyToClipboard(text: String): PhoneActionResult {
        val cleanText = text.trim()
        // Blank text is rejected before the clipboard service is looked up.
        if (cleanText.isEmpty()) return PhoneActionResult(false, "COPY_TEXT", "Nothing to copy.")
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return PhoneActionResult(false, "COPY_TEXT", "Clipboard unavailable.")
        clipboard.setPrimaryClip(ClipData.newPlainText("Odin Output", cleanText))
        return PhoneActionResult(true, "COPY_TEXT", "Copied to Android clipboard.")
    }

    private fun launchShareSheet(text: String): PhoneActionResult {
        val cleanText = text.trim()
        if (cleanText.isEmpty()) return PhoneActionResult(false, "SHARE_TEXT", "Nothing to share.")
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, cleanText)
        }
        // The chooser intent is the one passed on, so it is the chooser that receives the new-task
        // flag and is started.
        val shareIntent = Intent.createChooser(sendIntent, "Share from Odin")
        return startExternalIntent(shareIntent, "Opened Android share sheet", "SHARE_TEXT")
    }
}
