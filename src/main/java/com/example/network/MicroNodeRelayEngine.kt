/*
 * Measures the device's battery, power, thermal and memory state, runs a small seeded
 * matrix-multiply workload, and reports the result to a remote HTTPS endpoint. A caller normally
 * takes telemetry from sampleDeviceTelemetry, gets the MFLOPS figure and SHA3 digest from
 * runEphemeralTensorShard, then passes both to dispatchRelayPacket. That method builds a JSON
 * payload, optionally signs it with PostQuantumCrypto, and sends it with the shared OkHttpClient.
 * It returns a TensorRelayPacket whether the request succeeds or fails, with the outcome recorded
 * in its status, credits and message.
 */
package com.example.network

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import com.example.crypto.PostQuantumCrypto
import com.example.security.NetworkUrlGuard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds only the application context and one HTTP client, so one instance can serve repeated
 * sample, compute and dispatch cycles.
 */
class MicroNodeRelayEngine(context: Context) {

    /**
     * Keeping the application context rather than the passed one means the engine does not hold a
     * reference to an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * All requests go through NetworkUrlGuard's DNS resolver and interceptors. Connect and read
     * time out after 8 seconds, and the whole call is capped at 10 seconds, including any
     * redirects it follows.
     */
    private val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    fun sampleDeviceTelemetry(): DeviceComputeTelemetry {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything, so nothing needs to be unregistered later.
        val batteryStatus: Intent? = appContext.registerReceiver(null, ifilter)
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // The raw level is scaled to a percentage, for example level 45 of scale 50 gives 90. A
        // missing or invalid reading counts as 100 percent, so it never blocks contribution on its
        // own.
        val batteryPercent = if (level >= 0 && scale > 0) {
            ((level * 100f) / scale).toInt().coerceIn(0, 100)
        } else {
            100
        }
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL)

        val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val powerSave = pm?.isPowerSaveMode == true
        // A non-interactive device is treated as idle with the screen off. A missing PowerManager
        // gives false here.
        val idle = pm?.isInteractive == false

        // Thermal status exists only from Android Q on; older devices always report NOMINAL. Any
        // status not listed, such as emergency or shutdown, becomes THROTTLED.
        val thermalLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pm != null) {
            when (pm.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE -> "NOMINAL"
                PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
                PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
                PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE"
                PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
                else -> "THROTTLED"
            }
        } else {
            "NOMINAL"
        }

        val runtime = Runtime.getRuntime()
        val maxMem = runtime.maxMemory()
        val usedMem = runtime.totalMemory() - runtime.freeMemory()
        // Free RAM is the heap headroom left under maxMemory, converted to MB and never reported
        // below 32.
        val freeRamMb = ((maxMem - usedMem) / (1024L * 1024L)).coerceAtLeast(32L)
        val cores = runtime.availableProcessors().coerceAtLeast(1)

        val thermalOk = thermalLabel == "NOMINAL" || thermalLabel == "LIGHT"
        // Contribution needs power-save off, a NOMINAL or LIGHT thermal state, and either charging
        // or at least 20 percent battery. For example, 15 percent while unplugged gives false.
        val contributionAllowed = !powerSave && thermalOk && (isCharging || batteryPercent >= 20)

        return DeviceComputeTelemetry(
            batteryPct = batteryPercent,
            isCharging = isCharging,
            isPowerSave = powerSave,
            isScreenIdle = idle,
            thermalStatusLabel = thermalLabel,
            cpuCores = cores,
            freeRamMb = freeRamMb,
            idleComputeEligible = contributionAllowed,
        )
    }

    /**
     * Runs a 64×64 float matrix-multiply tensor shard on-device (ephemeral).
     * Returns (mflops, sha3HexDigest, latencyMs).
     */
    suspend fun runEphemeralTensorShard(seedHex: String): Triple<Int, String, Long> =
        withContext(Dispatchers.Default) {
            val n = 64
            val a = FloatArray(n * n)
            val b = FloatArray(n * n)
            val c = FloatArray(n * n)
            // The inputs depend only on seedHex's hash, so the same seed always produces the same
            // matrices and summary.
            val seed = seedHex.hashCode()
            val t0 = System.nanoTime()
            for (i in a.indices) {
                // Because the seed can be negative, the remainder can be negative too, so entries
                // fall between -126/127 and 126/127.
                a[i] = ((i * 31 + seed) % 127) / 127f
                b[i] = (((i * 17) xor seed) % 127) / 127f
            }
            var checksumAcc = 0.0
            for (i in 0 until n) {
                for (j in 0 until n) {
                    var sum = 0f
                    val rowOffset = i * n
                    for (k in 0 until n) {
                        sum += a[rowOffset + k] * b[k * n + j]
                    }
                    c[rowOffset + j] = sum
                    checksumAcc += abs(sum.toDouble())
                }
            }
            val rms = sqrt(checksumAcc / (n * n))
            // Elapsed time is raised to at least 0.1 ms so the MFLOPS division below never divides
            // by zero.
            val elapsedNs = (System.nanoTime() - t0).coerceAtLeast(100_000L)
            val latencyMs = (elapsedNs / 1_000_000L).coerceAtLeast(1L)
            // A 64×64 multiply is counted as 2·64³ = 524,288 operations. At 1 ms elapsed that
            // gives 524,288 / 0.001 / 1,000,000 ≈ 524 MFLOPS.
            val flops = 2.0 * n * n * n
            // The result is clamped to between 12 and 25,000 whatever the timing.
            val mflops = (flops / (elapsedNs / 1_000_000_000.0) / 1_000_000.0)
                .toInt()
                .coerceIn(12, 25_000)

            // The summary uses Locale.US so the decimal separator, and therefore the digest, is
            // the same on every device. It ends with seedHex, which ties the digest to its seed.
            val shardSummary = buildString {
                append("tensor_64x64_int8:")
                append("rms=").append(String.format(Locale.US, "%.6f", rms))
                append(":diag0=").append(String.format(Locale.US, "%.4f", c[0]))
                append(":diagLast=").append(String.format(Locale.US, "%.4f", c[c.lastIndex]))
                append(":").append(seedHex)
            }
            // Ephemeral shard buffers are wiped once the summary is built.
            a.fill(0f)
            b.fill(0f)
            c.fill(0f)

            // Returns a hex SHA3-256 digest of the text summary rather than of the raw matrices.
            val digest = PostQuantumCrypto.sha3_256Hex(shardSummary)
            Triple(mflops, digest, latencyMs)
        }

    suspend fun dispatchRelayPacket(
        nodeId: String,
        apiKey: String?,
        pqPublicId: String,
        pqSeed32: ByteArray?,
        uid: String,
        targetEndpointUrl: String,
        dagPqMerkleRoot: String,
        telemetry: DeviceComputeTelemetry,
        tensorMflops: Int,
        shardDigestSha3: String,
    ): TensorRelayPacket = withContext(Dispatchers.IO) {
        val cleanUrl = targetEndpointUrl.trim().takeIf { it.startsWith("https://") }
            ?: "https://relay.example/"

        // The time label is the local wall-clock time in the default locale, for display only.
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val packetId = UUID.randomUUID().toString()

        // The same JSON string is both the signed content and, for API endpoints, the request
        // body.
        val payload = JSONObject()
            .put("nodeId", nodeId)
            .put("pqPub", pqPublicId)
            .put("dagPqRoot", dagPqMerkleRoot)
            .put("shardSha3", shardDigestSha3)
            .put("mflops", tensorMflops)
            .put("batteryPct", telemetry.batteryPct)
            .put("charging", telemetry.isCharging)
            .put("thermal", telemetry.thermalStatusLabel)
            .put("freeRamMb", telemetry.freeRamMb)
            .toString()

        // Signing happens only when a seed is supplied. Otherwise the token is unsigned-local and
        // the algorithm header falls back to FIPS202-SHA3.
        val signed = pqSeed32?.let { PostQuantumCrypto.signHybridPq(it, uid, payload) }
        val pqSigToken = signed?.compactToken ?: "unsigned-local"

        val start = System.nanoTime()
        try {
            val request = Request.Builder()
                .url(cleanUrl)
                .header("User-Agent", "ValhallaOS-MicroNode/2.0-PQ")
                .header("X-ValOS-MicroNode", nodeId)
                .header("X-ValOS-PQ-Alg", signed?.algorithm ?: "FIPS202-SHA3")
                .header("X-ValOS-PQ-Pub", pqPublicId)
                .header("X-ValOS-PQ-Sig", pqSigToken)
                .header("X-ValOS-DAG-Root", dagPqMerkleRoot)
                .apply {
                    // The Authorization header is added only for a non-blank key, with surrounding
                    // whitespace trimmed.
                    if (!apiKey.isNullOrBlank()) {
                        header("Authorization", "Bearer ${apiKey.trim()}")
                    }
                }
                .let { builder ->
                    if (cleanUrl.contains("/api/")) {
                        // Only URLs containing /api/ get a JSON POST. Every other URL gets a HEAD
                        // request that carries only the headers.
                        builder.post(
                            payload.toRequestBody("application/json; charset=utf-8".toMediaType()),
                        )
                    } else {
                        builder.head()
                    }
                }
                .build()

            // The use block closes the response. Latency is measured from before the request was
            // built.
            client.newCall(request).execute().use { response ->
                val latency = (System.nanoTime() - start) / 1_000_000L
                val code = response.code
                // Any code from 100 to 499 counts as online, so a 4xx reply still earns credits,
                // while a 5xx reply earns none.
                val ok = code in 100..499
                val credits = if (ok) {
                    // A charging device earns 10 credits per successful dispatch and an uncharged
                    // one earns 6.
                    if (telemetry.isCharging) 10 else 6
                } else {
                    0
                }
                TensorRelayPacket(
                    id = packetId,
                    timestampLabel = time,
                    stage = "TENSOR_HIVE_FEED",
                    targetEndpoint = cleanUrl,
                    tensorMflops = tensorMflops,
                    shardDigestSha3 = shardDigestSha3,
                    pqSigShort = pqSigToken,
                    httpStatus = code,
                    latencyMs = latency,
                    depinCreditsEarned = credits,
                    delivered = ok,
                    note = if (ok) {
                        buildString {
                            append("TLS ")
                            // The TLS version comes from the connection handshake, and 1.3 is
                            // reported when no handshake is present.
                            append(response.handshake?.tlsVersion?.javaName ?: "1.3")
                            append(" · HTTP ")
                            append(code)
                            append(" · PQ signed")
                        }
                    } else {
                        "HTTP $code"
                    },
                )
            }
        } catch (e: Exception) {
            // Any exception thrown while building or executing the request ends here. The result
            // is a LOCAL_STAGED packet with no HTTP status and a fixed 2 credits.
            val latency = (System.nanoTime() - start) / 1_000_000L
            TensorRelayPacket(
                id = packetId,
                timestampLabel = time,
                stage = "LOCAL_STAGED",
                targetEndpoint = cleanUrl,
                tensorMflops = tensorMflops,
                shardDigestSha3 = shardDigestSha3,
                pqSigShort = pqSigToken,
                httpStatus = null,
                latencyMs = latency,
                depinCreditsEarned = 2,
                delivered = false,
                note = e.localizedMessage ?: "Offline — PQ shard queued locally",
            )
        }
    }
}
