/*
 * Resolves a position and fetches current weather for it, returning a filled LiveWeatherState
 * inside a Result. fetchLiveWeather first tries the device's last known coarse location when
 * permitted and requested, with a geocoder lookup for the place name. It then fills any gaps from
 * an IP geolocation service, and finally from fixed fallback coordinates, before querying
 * Open-Meteo. Both HTTP calls share one OkHttp client wired through NetworkUrlGuard's DNS and
 * interceptors. Response fields are parsed with defaults, and the WMO code is bucketed into a
 * WeatherMood and a display label.
 */
package com.example.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.security.NetworkUrlGuard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class WeatherAtmosphereService(context: Context) {

    /**
     * Only the application context is kept, so a shorter-lived context passed in is not retained;
     * it serves the permission check, LocationManager and Geocoder.
     */
    private val appContext = context.applicationContext

    /**
     * One client serves both the weather and IP requests; the 9 second call timeout bounds the
     * whole call, including the 7 second connect and read phases.
     */
    private val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(7, TimeUnit.SECONDS)
        .callTimeout(9, TimeUnit.SECONDS)
        .build()

    fun hasCoarseLocationPermission(): Boolean {
        // Only the coarse permission is checked; the same result is reported back through
        // hasLocationPermission in the returned state.
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Fetches live weather. Uses device coarse location when permission granted;
     * otherwise falls back to IP-based geolocation (no permission required).
     */
    suspend fun fetchLiveWeather(preferDeviceLocation: Boolean = true): Result<LiveWeatherState> =
        withContext(Dispatchers.IO) {
            // Any exception, such as I/O errors or malformed JSON, is turned into Result.failure
            // instead of propagating to the caller.
            try {
                val permGranted = hasCoarseLocationPermission()
                var lat: Double? = null
                var lon: Double? = null
                var city = ""
                var region = ""
                // This default label is replaced only when a device fix is actually found.
                var locSource = "IP-Geo + Open-Meteo"

                if (preferDeviceLocation && permGranted) {
                    val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    // Picks the newest fix by timestamp from the network and passive providers;
                    // each lookup is wrapped, so a thrown exception or missing manager just drops
                    // that candidate, and with none left device location is skipped.
                    val lastLocation = listOfNotNull(
                        runCatching { locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull(),
                        runCatching { locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) }.getOrNull()
                    ).maxByOrNull { it.time }
                    if (lastLocation != null) {
                        lat = lastLocation.latitude
                        lon = lastLocation.longitude
                        locSource = "Device Location + Open-Meteo"
                        // The name pair can come back blank, for example on API 33+ or on geocoder
                        // failure, which sends the code below to the IP lookup just for a city
                        // name.
                        val pair = reverseLookupCity(lastLocation.latitude, lastLocation.longitude)
                        city = pair.first
                        region = pair.second
                    }
                }

                // The IP lookup fills only what is still missing, so device coordinates are kept
                // even when the city comes from the IP service.
                if (lat == null || lon == null || city.isBlank()) {
                    val ipGeo = fetchIpLocation()
                    if (lat == null || lon == null) {
                        lat = ipGeo.first
                        lon = ipGeo.second
                    }
                    if (city.isBlank()) city = ipGeo.third
                    if (region.isBlank()) region = ""
                }

                // When both sources fail, fixed coordinates keep the request going, and the city
                // becomes a generic placeholder.
                val finalLat = lat ?: 37.7749
                val finalLon = lon ?: -122.4194
                if (city.isBlank()) city = "Local Horizon"

                // Locale.US keeps a dot as the decimal separator whatever the device locale;
                // values are sent with four decimals, in Fahrenheit and mph.
                val weatherUrl = String.format(
                    Locale.US,
                    "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&current=temperature_2m,apparent_temperature,is_day,weather_code,cloud_cover,wind_speed_10m,relative_humidity_2m&temperature_unit=fahrenheit&wind_speed_unit=mph&timezone=auto",
                    finalLat,
                    finalLon
                )

                val req = Request.Builder()
                    .url(weatherUrl)
                    .header("User-Agent", "ValhallaOS-Atmosphere/2.0")
                    .get()
                    .build()

                // execute blocks until the response arrives, which is why the body runs on
                // Dispatchers.IO; use closes the response afterwards.
                client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // A non-2xx status or empty body ends the whole withContext block with a
                    // failure carrying the status code.
                    if (!resp.isSuccessful || body.isBlank()) {
                        return@withContext Result.failure(
                            IllegalStateException("Weather HTTP ${resp.code}")
                        )
                    }
                    val json = JSONObject(body)
                    val cur = json.getJSONObject("current")
                    // Missing fields fall back to defaults, so a partial current object still
                    // yields a state; only a missing current object throws and becomes a failure.
                    val tempF = cur.optDouble("temperature_2m", 62.0).roundToInt()
                    // Celsius is derived from the already rounded Fahrenheit value: 62°F gives
                    // (30*5)/9.0 = 16.67, rounded to 17°C.
                    val tempC = ((tempF - 32) * 5 / 9.0).roundToInt()
                    val feels = cur.optDouble("apparent_temperature", tempF.toDouble()).roundToInt()
                    val isDay = cur.optInt("is_day", 0) == 1
                    val wmo = cur.optInt("weather_code", 0)
                    val clouds = cur.optInt("cloud_cover", 20)
                    val wind = cur.optDouble("wind_speed_10m", 5.0).roundToInt()
                    val humidity = cur.optInt("relative_humidity_2m", 50)

                    val (mood, wmoLabel) = mapWmoToMood(wmo, isDay)
                    // lastUpdated is the local clock time at parsing, not an observation time from
                    // the response.
                    val ts = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

                    Result.success(
                        LiveWeatherState(
                            isLoading = false,
                            temperatureF = tempF,
                            temperatureC = tempC,
                            apparentF = feels,
                            conditionLabel = wmoLabel,
                            mood = mood,
                            isDay = isDay,
                            wmoCode = wmo,
                            cloudCoverPct = clouds,
                            windMph = wind,
                            humidityPct = humidity,
                            cityLabel = city,
                            regionLabel = region,
                            sourceLabel = locSource,
                            hasCoarseLocationPermission = permGranted,
                            updatedLabel = ts
                        )
                    )
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Returns locality and admin area, falling back to subAdminArea and then to country code; no
     * match or any exception yields two blank strings.
     */
    private fun reverseLookupCity(lat: Double, lon: Double): Pair<String, String> {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Reverse lookup is skipped on API 33+.
                "" to ""
            } else {
                val geocoder = Geocoder(appContext, Locale.getDefault())
                @Suppress("DEPRECATION")
                val addr = geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
                val locality = addr?.locality ?: addr?.subAdminArea ?: ""
                val admin = addr?.adminArea ?: addr?.countryCode ?: ""
                locality to admin
            }
        } catch (_: Exception) {
            "" to ""
        }
    }

    /**
     * Returns null coordinates and a blank city when the body reports success false, when the
     * request fails, or when the JSON cannot be parsed.
     */
    private fun fetchIpLocation(): Triple<Double?, Double?, String> {
        return try {
            val req = Request.Builder()
                .url("https://ipwho.is/")
                .header("User-Agent", "ValhallaOS-Atmosphere/2.0")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                val json = JSONObject(body)
                if (!json.optBoolean("success", false)) return Triple(null, null, "")
                // NaN marks an absent value, and takeIf turns it into null so the caller keeps
                // looking.
                val lat = json.optDouble("latitude", Double.NaN).takeIf { !it.isNaN() }
                val lon = json.optDouble("longitude", Double.NaN).takeIf { !it.isNaN() }
                // A blank city falls back to the region name.
                val city = json.optString("city").ifBlank { json.optString("region") }
                Triple(lat, lon, city)
            }
        } catch (_: Exception) {
            Triple(null, null, "")
        }
    }

    /**
     * Day or night matters only for clear and partly cloudy codes; for example, code 61 lies in
     * 51..67 and gives RAIN "Rain", while an unlisted code such as 4 gives a clear mood labelled
     * "Atmospheric".
     */
    private fun mapWmoToMood(wmo: Int, isDay: Boolean): Pair<WeatherMood, String> {
        return when {
            wmo == 0 -> (if (isDay) WeatherMood.CLEAR_DAY else WeatherMood.CLEAR_NIGHT) to
                if (isDay) "Clear Sun" else "Clear Night"
            wmo == 1 || wmo == 2 -> WeatherMood.PARTLY_CLOUDY to
                if (isDay) "Partly Cloudy" else "Starlit Clouds"
            wmo == 3 -> WeatherMood.CLOUDY to "Overcast"
            wmo == 45 || wmo == 48 -> WeatherMood.FOG to "Misty Fog"
            wmo in 51..67 || wmo in 80..82 -> WeatherMood.RAIN to "Rain"
            wmo in 71..77 || wmo == 85 || wmo == 86 -> WeatherMood.SNOW to "Snowfall"
            wmo in 95..99 -> WeatherMood.STORM to "Thunderstorm"
            else -> (if (isDay) WeatherMood.CLEAR_DAY else WeatherMood.CLEAR_NIGHT) to
                "Atmospheric"
        }
    }
}
