/*
 * Test helper: steers the project's test host (stubs/testhost) from a test.
 */
package com.example.testing

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object TestHost {
    private val client = OkHttpClient()

    /** Makes the test host answer every request to [host] with [status]. */
    fun answers(host: String, status: Int) {
        val url = "https://testhost.valhalla.test/__status?host=$host&status=$status"
        client.newCall(Request.Builder().url(url).put(ByteArray(0).toRequestBody()).build()).execute().close()
    }
}
