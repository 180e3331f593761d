/*
 * The wiring of the test host (stubs/testhost): a node name resolves through the test JVM's
 * hosts file to the documentation address, which the URL guard accepts, and a guarded OkHttp
 * client reaches the server there over TLS with the test certificate, getting each node's own
 * status.
 */
package com.example.security

import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class TestHostTest {

    @Test
    fun guardedHttpsCallsReachTheTestHost() {
        val url = "https://node-up.valhalla.test/health"
        assertEquals(
            NetworkUrlGuard.ValidationResult.Valid(url, "node-up.valhalla.test"),
            NetworkUrlGuard.validateHttpsPublicUrl(url),
        )
        val client = OkHttpClient.Builder()
            .dns(NetworkUrlGuard.safeDns())
            .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
            .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
            .build()
        val status = { target: String ->
            client.newCall(Request.Builder().url(target).head().build()).execute().use { response ->
                assertNotNull(response.handshake)
                response.code
            }
        }
        assertEquals(200, status(url))
        assertEquals(503, status("https://node-down.valhalla.test/health"))
    }
}
