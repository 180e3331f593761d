/*
 * Voice for the car screens and Odin: speaks replies aloud and captures speech. The Deepgram key in
 * BuildConfig is a placeholder, so no Deepgram client is used: replies are spoken by the device's
 * own TextToSpeech engine, which is started on first use and kept for the life of the service, and
 * speech is captured by the device's SpeechRecognizer, one utterance per capture, with its state in
 * a DeepgramUiState. ValhallaRuntimeBus holds one shared instance.
 */
package com.example.network

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

class DeepgramVoiceService(context: Context) {
    private val appContext = context.applicationContext
    private val engineReady = CompletableDeferred<Boolean>()
    private var engine: TextToSpeech? = null
    private var recognizer: SpeechRecognizer? = null

    private val _uiState = MutableStateFlow(DeepgramUiState())

    /** The capture's state; with the placeholder key apiKeyConfigured stays false. */
    val uiState: StateFlow<DeepgramUiState> = _uiState.asStateFlow()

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

    /**
     * Listens for one utterance on the device's speech recognizer, replacing a capture still
     * running (main thread; the app must hold RECORD_AUDIO). Partial text goes to
     * partialTranscript; the best final transcript, its confidence and the time since the start
     * go to the state, and a non-blank transcript to [onTranscript]. An error ends the capture
     * with its code in statusLabel.
     */
    fun startCapture(onTranscript: (String) -> Unit) {
        stopCapture()
        val startedAt = SystemClock.elapsedRealtime()
        val speech = SpeechRecognizer.createSpeechRecognizer(appContext)
        recognizer = speech
        speech.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit

            override fun onEndOfSpeech() {
                _uiState.update { it.copy(isRecording = false, isTranscribing = true, statusLabel = "TRANSCRIBING") }
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (partial != null) _uiState.update { it.copy(partialTranscript = partial) }
            }

            override fun onResults(results: Bundle?) {
                val transcript = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty().trim()
                val confidence = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.firstOrNull()
                stopCapture()
                _uiState.update {
                    it.copy(
                        lastTranscript = transcript,
                        partialTranscript = "",
                        lastConfidence = confidence?.toDouble(),
                        lastLatencyMs = SystemClock.elapsedRealtime() - startedAt,
                    )
                }
                if (transcript.isNotEmpty()) onTranscript(transcript)
            }

            override fun onError(error: Int) {
                stopCapture()
                _uiState.update { it.copy(statusLabel = "ERROR $error") }
            }
        })
        speech.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
        _uiState.update { it.copy(isRecording = true, isTranscribing = false, partialTranscript = "", statusLabel = "LISTENING") }
    }

    /** Ends the capture, if one runs, without a transcript. */
    fun stopCapture() {
        recognizer?.destroy()
        recognizer = null
        _uiState.update { it.copy(isRecording = false, isTranscribing = false, statusLabel = "STANDBY") }
    }
}
