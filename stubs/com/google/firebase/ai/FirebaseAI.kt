/*
 * Stand-in for Firebase AI Logic (firebase-ai and its language model are not served here): a
 * plain model whose chat streams, in up to three chunks, a reply computed from what it is
 * sent. The reply names the speaker its system instruction sets ("You are X, ..."), repeats the
 * first line of the message without its action tags, counts the earlier turns of the chat, and
 * ends with the [ODIN_ACTION:...] / [ODIN_PHONE:...] tags the message carried, so the app's own
 * handling of a reply, tags included, runs on it. Each exchange joins the chat's history, as the real chat does.
 */
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.content
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow

/**
 * The entry to the models.
 */
class FirebaseAI private constructor() {
    /** A model named [modelName] that follows [systemInstruction]. */
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        systemInstruction: Content? = null,
    ): GenerativeModel = GenerativeModel(modelName, systemInstruction)

    internal companion object {
        val instance = FirebaseAI()
    }
}

/** The models, as `Firebase.ai`. */
val Firebase.ai: FirebaseAI get() = FirebaseAI.instance

/**
 * One configured model (the generation settings change nothing in this stand-in).
 */
class GenerativeModel internal constructor(
    internal val modelName: String,
    internal val systemInstruction: Content?,
) {
    /** A chat that starts after [history]. */
    fun startChat(history: List<Content> = emptyList()): Chat = Chat(this, history.toMutableList())
}

/**
 * A conversation with a model; each exchange is added to [history].
 */
class Chat internal constructor(private val model: GenerativeModel, val history: MutableList<Content>) {
    /** Streams the reply to [prompt] in chunks, then keeps both turns in the history. */
    fun sendMessageStream(prompt: String): Flow<GenerateContentResponse> = flow {
        val reply = replyTo(prompt)
        val pieces = reply.split(Regex("(?<= )"))
        pieces.chunked((pieces.size + 2) / 3).asFlow().collect { emit(GenerateContentResponse(it.joinToString(""))) }
        history += content(role = "user") { text(prompt) }
        history += content(role = "model") { text(reply) }
    }

    private fun replyTo(prompt: String): String {
        val speaker = model.systemInstruction?.text?.let { Regex("You are ([^,.\\n]+)").find(it)?.groupValues?.get(1) }
            ?: model.modelName
        val tags = ACTION_TAG.findAll(prompt).joinToString(" ") { it.value }
        val question = prompt.lineSequence().first().replace(ACTION_TAG, "").trim()
        val earlierTurns = history.size
        return "$speaker heard \"$question\" after $earlierTurns earlier turns." + if (tags.isEmpty()) "" else " $tags"
    }

    private companion object {
        val ACTION_TAG = Regex("\\[ODIN_(?:ACTION|PHONE):[^\\]]*\\]")
    }
}
