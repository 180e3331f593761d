/*
 * Speaks replies aloud for the car screens and Odin. The Deepgram key in BuildConfig is a
 * placeholder, so replies are spoken by the device's own TextToSpeech engine, which is started
 * on first use and kept for the life of the service; ValhallaRuntimeBus holds one shared instance.
 */
package com.example.network

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class DeepgramVoiceService(context: Context) {
    private val appContext = context.applicationContext
    private val engineReady = CompletableDeferred<Boolean>()
    private var engine: TextToSpeech? = null

    /**
     * Speaks the text, replacing whatever is being spoken. A blank text or an engine that does not
     * start within five seconds says nothing.
     */
    suspend fun speakReply(text: String) {
        val clean = text.trim().take(TextToSpeech.getMaxSpeechInputLength())
        if (clean.isEmpty()) return
        val tts = synchronized(this) {
            engine ?: TextToSpeech(appContext) { status ->
                engineReady.complete(status == TextToSpeech.SUCCESS)
            }.also { engine = it }
        }
        if (withTimeoutOrNull(5_000) { engineReady.await() } != true) return
        tts.language = Locale.getDefault()
        tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "valhalla-reply-${clean.hashCode()}")
    }
}
