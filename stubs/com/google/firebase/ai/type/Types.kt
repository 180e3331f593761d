/*
 * Stand-ins for Firebase AI Logic's request and response types (part of the plain model stand-in
 * of ../FirebaseAI.kt): text content with its builder, the generation and thinking settings with
 * theirs, the streamed response, and the three error types the app tells apart.
 */
package com.google.firebase.ai.type

/**
 * One turn's text and who said it ("user" or "model").
 */
class Content internal constructor(internal val role: String?, internal val text: String) {
    /** Gathers the text parts of a turn. */
    class Builder internal constructor() {
        internal val parts = mutableListOf<String>()

        /** Adds a text part. */
        fun text(text: String): Builder = apply { parts += text }
    }
}

/** A turn of [role] built by [init]. */
fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content(role, Content.Builder().apply(init).parts.joinToString(""))

/**
 * How a model generates; here only its thinking settings.
 */
class GenerationConfig internal constructor(internal val thinkingConfig: ThinkingConfig?) {
    /** Collects the settings. */
    class Builder internal constructor() {
        /** The thinking settings. */
        var thinkingConfig: ThinkingConfig? = null
    }
}

/** Generation settings built by [init]. */
fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig(GenerationConfig.Builder().apply(init).thinkingConfig)

/**
 * How much the model reasons before answering.
 */
class ThinkingConfig internal constructor(internal val thinkingLevel: ThinkingLevel?) {
    /** Collects the settings. */
    class Builder internal constructor() {
        /** The reasoning depth. */
        var thinkingLevel: ThinkingLevel? = null
    }
}

/** Thinking settings built by [init]. */
fun thinkingConfig(init: ThinkingConfig.Builder.() -> Unit): ThinkingConfig =
    ThinkingConfig(ThinkingConfig.Builder().apply(init).thinkingLevel)

/** Reasoning depths. */
enum class ThinkingLevel { MINIMAL, LOW, MEDIUM }

/**
 * One streamed piece of a reply.
 */
class GenerateContentResponse internal constructor(val text: String?)

/** The service failed on its side. */
class ServerException(message: String) : RuntimeException(message)

/** The project's quota is used up. */
class QuotaExceededException(message: String) : RuntimeException(message)

/** The request took too long. */
class RequestTimeoutException(message: String) : RuntimeException(message)
