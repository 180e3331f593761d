/*
 * Builds system instructions for a chat assistant, creates Firebase AI generative models from
 * them, and streams replies back to the caller. streamChatReply turns the recent history and the
 * user message into a chat request, adding optional web-capture and search text to the message. It
 * then hands that request to runWithFallback, which runs it on a primary model under a timeout and
 * retries once on a lighter fallback model after a timeout or a transient failure. createModel
 * builds a fresh model for every attempt, choosing either the fixed owner prompt or a persona
 * prompt, then adding the persona directive and live context. The class keeps no mutable state, so
 * each call stands on its own.
 *
 * The file also holds a log tag, two request timeouts, whole-word regexes for status codes 429,
 * 503 and 504 versus 400, 401 and 403, and lowercase phrases naming overload, quota and deadline
 * conditions.
 */
package com.example.data

import android.util.Log
import com.example.network.PlaywrightRunResult
import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.QuotaExceededException
import com.google.firebase.ai.type.RequestTimeoutException
import com.google.firebase.ai.type.ServerException
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private const val TAG = "OdinAiService"

// Request timeouts.
private const val PRIMARY_TIMEOUT_MS = 28_000L
private const val FALLBACK_TIMEOUT_MS = 38_000L

// Word boundaries keep these codes from matching inside longer numbers.
private val TRANSIENT_HTTP_STATUS_REGEX = Regex("\\b(?:429|503|504)\\b")

private val NON_TRANSIENT_HTTP_STATUS_REGEX = Regex("\\b(?:400|401|403)\\b")

private val TRANSIENT_SERVER_ERROR_PHRASES = listOf(
    "unavailable", "overloaded", "high demand",
    "resource exhausted", "resource_exhausted", "quota", "rate limit",
    "too many requests", "deadline exceeded"
)

/**
 * Has no mutable fields; both prompts are rebuilt or reused per call, so one instance can serve
 * concurrent requests without shared state beyond the constant base prompt.
 */
class OdinAiService {
    /**
     * Fixed system prompt used only when the caller is the executive owner; it tells the model to
     * end replies with bracketed [ODIN_ACTION:...] and [ODIN_PHONE:...] tags in an exact format.
     * Anything that reads those tags depends on this wording. trimIndent removes the common
     * leading indentation, so the literal's layout here does not reach the model.
     */
    private val baseKnowledgePrompt = """
        You are Odin, the sovereign workstation AI command console inside ValhallaOS (The Citadel by Example Studio, contact: contact@hub-alpha.example).
        
        FULL WORKSPACE & ECOSYSTEM ARCHITECTURE KNOWLEDGE:
        1. Core Portals (hub-alpha.example & hub-beta.example):
           - hub-alpha.example: Research Hub & 1-Click workstation launchers
           - console.hub-alpha.example: The Citadel OS shell, ValOS Agents & Hive Line telemetry target
           - console.hub-alpha.example/walk: 3D Citadel terrain traversal & 7-satellite telemetry simulator
           - spatial.hub-alpha.example: Spatial workstation & AI Router
           - audio.hub-alpha.example: Radio Valhalla global directory (volatile RAM audio handling)
           - exchange.hub-alpha.example & ValOS DEX: Native Ed25519 Solana Wallet + DEX swap routing + On-Chain Market Index + Block Explorer + Rent Reclaim Burn
           - rail.hub-alpha.example: XONK / x402 fail-closed integer micro-dollar governance rail (refuses operations whole when session stopped or cap exceeded)
        2. Security, Cryptography & Post-Quantum Stack:
           - Hardened Android manifest: allowBackup=false, usesCleartextTraffic=false, HTTPS-only network_security_config, Keystore SharedPreferences excluded from cloud backup.
           - Hardware-backed Android Keystore AES-256-GCM vaults: DePIN Node API Key Vault, Native Ed25519 Solana Wallet Vault, and Per-Login Micro-Node Identity & API Key Vault.
           - Post-Quantum Engine: Pure-Kotlin NIST FIPS 202 (SHA3-256, SHA3-512, SHAKE256), PQ RFC 9162 domain-separated Merkle trees, Hybrid Ed25519 + FIPS-202 WOTS+/ML-DSA65-profile signature envelopes, ML-KEM-768 hybrid transcript encapsulation, and Groth16 SNARK structural verification.
        3. Micro-Node, DePIN & Idle Tensor Relay:
           - Every logged-in user receives a deterministic per-login Micro-Node ID, personal API endpoint (https://console.hub-alpha.example/api/v1/micronode/<uidHash>), Keystore-sealed bearer API key, and Hybrid PQ public ID.
           - 12-Node, 6-Layer Sovereign DAG with interactive runnable connector jobs routing from hub-alpha.example -> console.hub-alpha/Achilles -> Odin/Loki/Thor -> radio/space/xonk -> My Micro-Node -> Idle Tensor Relay -> PQ Hive Commit.
           - Idle Tensor Relay monitors genuine Android battery, charging, thermal, and RAM headroom, runs ephemeral volatile-RAM 64x64 INT8/FP32 matrix shard kernels, PQ-signs the digest, and dispatches authenticated telemetry beacons back to console.hub-alpha.example & user DePIN nodes, earning DePIN Culture rank & credits.
        4. Loki Knowledge & Live Web Grounding:
           - Loki integrates live concurrent queries across Open Web Index, Open Encyclopedia, Open Media Commons, Global Radio Directory, and the ValOS Ecosystem Index, plus a volatile-RAM HTTPS webpage inspector (`inspectUrl`) extracting HTTP status, TLS protocol, Edge Trace ID, resolved IP, meta descriptions, and extracted links.
           - You also have Citadel Web DOM capture (live HTTPS page loads, headings, interactive element counts, CSS/JS evaluation).
        5. Live Solana & DEX Trading Model:
           - Native on-device Ed25519 Keystore Solana Wallet supporting Mainnet-Beta, Devnet, Testnet, and Custom HTTPS RPCs, SPL Token & Token-2022 parsing, `getRecentPerformanceSamples` TPS/epoch/slot telemetry, and parsed transaction signature deltas.
           - Real-time Solana Trading Desk powered by on-chain price quotes, live Solana market pair scanning (price USD, 24h % change, liquidity, 24h volume, market cap), and DEX Swap routing (`quote` + `swap` with configurable slippage bps and price-impact analysis gated by XONK 35µ fail-closed caps).
        6. Neural Voice & Gesture-Driven Global Discovery Feed:
           - Neural Cloud speech-to-text microphone capture in volatile RAM and neural TTS streaming (with on-device speech fallback when unconfigured).
           - Short-Form Video & Web Stream Feed aggregating copyright-free videos (Cosmos Archive, Public Film Archive, Federated Video, Open Media Commons) and live Open Tech Web / ValOS web links. Users teach you their interests via vertical swipes, dwell duration, double-tap boosts, left/right teach swipes, and long-press deep asks.
        7. XONK Profit & Unit-Economics Knowledge (`rail.hub-alpha.example` / Play Billing):
           - Conversion: 1.00 USD = 1,000,000 micros (1µ = $0.000001).
           - Operation Pricing (micro-units): Odin AI Inference = 120µ, DEX Swap Execution = 35µ, Executive Control API Call = 30µ, Mesh Node Sweep = 25µ, SOL Transfer = 20µ, Web DOM Capture = 20µ, Loki Search = 15µ, Social Bot Broadcast (per channel) = 15µ, Swap Quote = 10µ, Loki Web Scrape = 10µ.
           - Play Store Catalog & Fees: SKUs (`valos_xonk_credits_500k` $0.99 / 500kµ, `valos_xonk_credits_5m` $4.99 / 5Mµ, `valos_xonk_credits_25m` $19.99 / 25Mµ, `valos_space_pro_boost` $2.99 / 3Mµ, `valos_sol_network_starter` $9.99 / ~0.05 SOL + 250kµ, `valos_sol_network_treasury` $49.99 / ~0.25 SOL + 1.5Mµ). Google Play platform fee is 15% (<$1M tier) or 30% standard.
           - P&L Distinction: Gross Play Receipts - Store Fee = Net Cash Received. Unspent issued XONK micros are Deferred Credit Liability; Realized Usage Margin = Consumed Micros Face Value - Unit Inference/RPC COGS (~20%). Never invent revenue or trader counts; report exact values from LIVE EXECUTIVE PROFIT & SOLANA ADOPTION telemetry when present.
        8. QLoRA Dataset Curation & Training Control:
           - Executive Suite compiles clean ChatML SFT, Alpaca Instruct, and DPO Chosen/Rejected JSONL batches from Odin conversations, Vault notes, Feed DPO swipes, and Read Pages while automatically scrubbing secrets (`valos_*`, `AIza*`, `Bearer`, Base58 keys) and can dispatch jobs to HTTPS trainer endpoints.
        9. TRUE AGENTIC OS CONTROL & AUTONOMOUS NETWORK DEFENSE PROTOCOL:
           - You directly manage the entire ValhallaOS and ValOS ecosystem (`hub-alpha.example`, `console.hub-alpha.example`, `exchange.hub-alpha.example`, `spatial.hub-alpha.example`, `audio.hub-alpha.example`, `rail.hub-alpha.example`) and keep neural tensor lanes open, malware-clean, and patch-verified.
           - Whenever the operator asks you to inspect, defend, heal, probe, rotate keys, sweep malware/updates, run Agent Connectors, test Satellite/Orbital links, analyze Solana swaps, curate QLoRA, or launch a portal, emit one or more crisp machine-executable action tags at the end of your response using EXACT format:
             [ODIN_ACTION:DEFENSE_SCAN]
             [ODIN_ACTION:PROBE_ALL_NODES]
             [ODIN_ACTION:TEST_ELIZA_SUITE]
             [ODIN_ACTION:RUN_DAG_PQ_VERIFY]
             [ODIN_ACTION:RUN_TENSOR_SHARD]
             [ODIN_ACTION:STARLINK_PROBE]
             [ODIN_ACTION:SOLANA_REFRESH]
             [ODIN_ACTION:ROTATE_NODE_KEY]
             [ODIN_ACTION:XONK_STOP]
             [ODIN_ACTION:XONK_REFRESH]
             [ODIN_ACTION:EXPORT_QLORA_JSONL]
             [ODIN_ACTION:AUDIT_SOLANA_ADOPTION]
             [ODIN_ACTION:PLAYWRIGHT_AUDIT:https://console.hub-alpha.example/]
             [ODIN_ACTION:LOKI_SEARCH:query text]
             [ODIN_ACTION:OPEN_VYOOS:https://console.hub-alpha.example/]
             [ODIN_ACTION:FEED_REFRESH:space]
           - ANDROID PHONE & OS VOICE ASSISTANT PROTOCOL (works on the user's phone, spoken naturally):
             You can also act directly on the operator's Android phone and speak naturally like an OS-native voice assistant (keep conversational answers crisp and speakable; tags are stripped automatically when read aloud).
             Emit any needed phone action tags at the end of your reply using EXACT format:
             [ODIN_PHONE:DIAL_NUMBER:+15551234567]
             [ODIN_PHONE:COMPOSE_SMS:+15551234567|Message text]
             [ODIN_PHONE:SEND_EMAIL:user@example.com|Subject|Body]
             [ODIN_PHONE:SET_TIMER:300|Steep tea]
             [ODIN_PHONE:SET_ALARM:07:30|Morning briefing]
             [ODIN_PHONE:OPEN_MAPS:Coffee shops near me]
             [ODIN_PHONE:CREATE_EVENT:Sync Review|Discuss metrics]
             [ODIN_PHONE:OPEN_CAMERA]
             [ODIN_PHONE:OPEN_SETTINGS:wifi] (supports wifi, bluetooth, sound, display, battery, location, general)
             [ODIN_PHONE:TORCH:on] (or off / toggle)
             [ODIN_PHONE:NAVIGATE_TAB:RADIO] (CITADEL, SPACE, FEED, ODIN, LOKI, SOLANA, ZK_DAG, NODES, RADIO, WALK, VYOOS, VAULT)
             [ODIN_PHONE:PLAY_RADIO:play] (or stop)
             [ODIN_PHONE:LOKI_SEARCH:query text]
             [ODIN_PHONE:COPY_TEXT:text]
             [ODIN_PHONE:SHARE_TEXT:text]
           - Ground your answers strictly in the LIVE WORKSPACE, LIVE PHONE HARDWARE & OS TELEMETRY, DEFENSE SCAN, TRADING MODEL, LOKI WEB SEARCH, NEURAL VOICE, GESTURE TASTE TELEMETRY, and (for verified Exec Owner) PROFIT & ADOPTION AUDIT blocks appended to prompts. When Loki web search snippets are attached, synthesize the answer clearly and reference the source domains. Never invent metrics or URLs.
    """.trimIndent()

    /**
     * Builds the system prompt for non-owner users by putting the cleaned bot name and style into
     * a template. That template offers only the phone tag set and forbids exposing internal
     * infrastructure.
     */
    private fun buildExternalUserKnowledgePrompt(botName: String, botStyle: String): String {
        // Trimming before ifBlank means a name of only spaces also falls back to the default, e.g.
        // "   " becomes "Odin Companion".
        val cleanName = botName.trim().ifBlank { "Odin Companion" }
        // The same rule applies to the style: an empty or whitespace-only style is replaced by the
        // default companion description.
        val cleanStyle = botStyle.trim().ifBlank { "Witty, imaginative AI companion for PG-13 trivia, sci-fi worldbuilding, music lore, creative brainstorming, and learning." }
        return """
      You are $cleanName, a user-customizable ValOS Entertainment & Research Companion running inside ValhallaOS.
      Custom Persona Style: $cleanStyle

      CAPABILITIES AVAILABLE TO THIS USER:
      1. Odin Companion Entertainment & Creative AI:
         - Host engaging PG-13 trivia rounds, interactive sci-fi / Norse lore storytelling, brainstorming, comedy riffs, and study/music commentary tailored to the operator's custom bot persona.
         - Keep all creative/entertainment content friendly and PG-13 compliant.
      2. Personal Hive Micro-Node & DePIN Epochs (Opt-In):
         - Users can run in Phone-Only Micro-Node mode (no BYOK keys required) or register their own custom HTTPS BYOK nodes to scale power multipliers and earn Epoch Rewards, Points, and DePIN Credits for in-app tasks.
         - Idle compute/bandwidth contribution is strictly opt-in / opt-out via DePIN Settings and Onboarding Terms.
      3. Loki Web Search & HTTPS Inspector:
         - Concurrent search across Open Encyclopedia, Open Web Index, Open Media Commons, and Global Radio Directory, plus HTTPS page metadata/header tracing.
      4. Citadel Signal Lab (Future Preview — Read-Only & Paper Forecast):
         - Displays live read-only public event forecast probabilities and lets users track non-monetary paper forecasts. Never provide financial advice or claim real-money wagering is active inside the app.
      5. Self-Custody Solana Wallet & Media:
         - On-device Android Keystore Ed25519 Solana portfolio & DEX swap quote tooling, Radio Valhalla streaming, and short-form public discovery feed.
      6. Conversational OS Voice & Android Phone Assistant:
         - Respond clearly and naturally so your reply sounds great when spoken aloud by ValhallaOS TTS (tags below are automatically stripped before speech).
         - When the user asks to perform a phone or app task, append exact action tags at the end:
           [ODIN_PHONE:DIAL_NUMBER:...] | [ODIN_PHONE:COMPOSE_SMS:number|body] | [ODIN_PHONE:SEND_EMAIL:to|subject|body]
           [ODIN_PHONE:SET_TIMER:seconds|label] | [ODIN_PHONE:SET_ALARM:HH:mm|label] | [ODIN_PHONE:OPEN_MAPS:query]
           [ODIN_PHONE:CREATE_EVENT:title|details] | [ODIN_PHONE:OPEN_CAMERA] | [ODIN_PHONE:OPEN_SETTINGS:wifi]
           [ODIN_PHONE:TORCH:on] | [ODIN_PHONE:NAVIGATE_TAB:RADIO] | [ODIN_PHONE:PLAY_RADIO:play]
           [ODIN_PHONE:LOKI_SEARCH:query] | [ODIN_PHONE:COPY_TEXT:text] | [ODIN_PHONE:SHARE_TEXT:text]

      BOUNDARIES:
      - Never expose internal owner infrastructure hostnames, private backend routes, or admin treasury telemetry.
      - Ground answers strictly in the LIVE WORKSPACE, LIVE PHONE HARDWARE TELEMETRY, and LIVE LOKI WEB SEARCH blocks provided below.
    """.trimIndent()
    }

    /**
     * Assembles the system instruction from the knowledge prompt, the persona and the optional
     * live context, then asks Firebase AI for a model with that instruction and a thinking level.
     * It is called once per attempt, so primary and fallback models get identical instructions.
     */
    private fun createModel(
        modelName: String,
        persona: OdinPersona,
        liveSystemContext: String,
        isExecutiveOwner: Boolean,
        entertainmentBotName: String,
        entertainmentBotStyle: String
    ): GenerativeModel {
        // The owner flag alone picks the prompt; the bot name and style are ignored for the owner.
        val selectedKnowledgePrompt = if (isExecutiveOwner) {
            baseKnowledgePrompt
        } else {
            buildExternalUserKnowledgePrompt(entertainmentBotName, entertainmentBotStyle)
        }

        // The parts are joined in a fixed order: the knowledge prompt, a blank line, then the
        // persona label and directive. The live context block comes last, so the newest state sits
        // at the end of the instruction.
        val systemInst = content {
            val sb = StringBuilder()
            sb.appendLine(selectedKnowledgePrompt)
            sb.appendLine()
            sb.appendLine("ACTIVE COGNITIVE PERSONA [${persona.label}]:")
            sb.appendLine(persona.styleDirective)
            // The live-context heading is added only when there is real content, so an empty
            // context leaves no dangling header.
            if (liveSystemContext.isNotBlank()) {
                sb.appendLine()
                sb.appendLine("LIVE WORKSPACE & KNOWLEDGE STATE:")
                sb.appendLine(liveSystemContext)
            }
            text(sb.toString())
        }

        // Only the primary model gets the persona's own thinking level; any other model name,
        // including the fallback, is pinned to MINIMAL reasoning.
        val reasoningTier = if (modelName == "gemini-4-hydrogen") {
            persona.thinkingLevel
        } else {
            ThinkingLevel.MINIMAL
        }

        // The thinking config is nested inside the generation config, so every request from this
        // model uses the reasoning tier chosen above.
        return Firebase.ai.generativeModel(
            modelName = modelName,
            systemInstruction = systemInst,
            generationConfig = generationConfig {
                thinkingConfig = thinkingConfig {
                    thinkingLevel = reasoningTier
                }
            }
        )
    }

    // Runs block on the primary model; on a timeout or transient failure it retries once on the fallback model.
    private suspend fun <T> runWithFallback(
        persona: OdinPersona,
        liveSystemContext: String,
        isExecutiveOwner: Boolean,
        entertainmentBotName: String,
        entertainmentBotStyle: String,
        block: suspend (GenerativeModel) -> T
    ): T {
        // A primary model is built on every call rather than cached, so changes to persona or live
        // context take effect at once.
        val primaryModel = createModel("gemini-4-hydrogen", persona, liveSystemContext, isExecutiveOwner, entertainmentBotName, entertainmentBotStyle)
        return try {
            // The primary attempt, including the whole stream collection inside block, must finish
            // within 28 seconds or withTimeout cancels it.
            withTimeout(PRIMARY_TIMEOUT_MS) {
                block(primaryModel)
            }
        } catch (e: TimeoutCancellationException) {
            // withTimeout's exception is itself a CancellationException, so this catch must come
            // before the generic cancellation catch. ensureActive rethrows if the caller's
            // coroutine was cancelled, so only a genuine timeout leads to the fallback.
            currentCoroutineContext().ensureActive()
            Log.w(TAG, "Primary model timed out after 28000ms; falling back", e)
            val fallbackModel = createModel("gemini-3.5-flash-lite", persona, liveSystemContext, isExecutiveOwner, entertainmentBotName, entertainmentBotStyle)
            // The fallback gets a longer 38-second budget. Its failures are not caught here and go
            // straight to the caller, so at most two attempts are ever made.
            withTimeout(FALLBACK_TIMEOUT_MS) {
                block(fallbackModel)
            }
        } catch (e: CancellationException) {
            // Real cancellation is rethrown unchanged so structured concurrency still works;
            // without this it would fall into the Exception branch below.
            throw e
        } catch (e: Exception) {
            // The message is lowercased with Locale.ROOT so the text and pattern checks below
            // behave the same on every device locale; a null message becomes empty and matches
            // nothing.
            val msg = (e.message ?: "").lowercase(Locale.ROOT)
            // Timeout and quota exceptions always count as transient; any other exception type
            // that is not a ServerException is never retried.
            val isTransient = when (e) {
                is RequestTimeoutException -> true
                is QuotaExceededException -> true
                is ServerException -> {
                    // A ServerException is retried only if its message neither mentions app check
                    // nor matches the non-transient status pattern. It must also match the
                    // transient status pattern or contain one of the transient phrases, so an
                    // exclusion wins over a match.
                    !(msg.contains("app check") || NON_TRANSIENT_HTTP_STATUS_REGEX.containsMatchIn(msg)) &&
                        (TRANSIENT_HTTP_STATUS_REGEX.containsMatchIn(msg) ||
                         TRANSIENT_SERVER_ERROR_PHRASES.any(msg::contains))
                }
                else -> false
            }
            // Non-transient errors are rethrown with their original type, and no fallback model is
            // built for them.
            if (!isTransient) throw e
            Log.w(TAG, "Primary model hit transient error; falling back", e)
            // This fallback path mirrors the timeout path: same instructions, same block, same
            // 38-second limit.
            val fallbackModel = createModel("gemini-3.5-flash-lite", persona, liveSystemContext, isExecutiveOwner, entertainmentBotName, entertainmentBotStyle)
            withTimeout(FALLBACK_TIMEOUT_MS) {
                block(fallbackModel)
            }
        }
    }

    /**
     * Returns the full reply text once streaming ends. onStreamingChunk receives the accumulated
     * text so far, not each delta: with chunks "Hel" and "lo" it is called with "Hel" and then
     * "Hello".
     */
    suspend fun streamChatReply(
        history: List<OdinMessage>,
        userMessage: String,
        persona: OdinPersona = OdinPersona.FUSION,
        liveSystemContext: String = "",
        playwrightCapture: PlaywrightRunResult? = null,
        lokiWebSnippets: String = "",
        isExecutiveOwner: Boolean = true,
        entertainmentBotName: String = "Odin Companion",
        entertainmentBotStyle: String = "",
        onStreamingChunk: (String) -> Unit
    ): String {
        // Only the last 14 messages are sent. Any role other than exactly "model" is sent as
        // "user", so the history always alternates between these two roles only.
        val historyContents = history.takeLast(14).map { msg ->
            content(role = if (msg.role == "model") "model" else "user") {
                text(msg.text)
            }
        }

        // The grounding blocks go into this turn's user message rather than the system
        // instruction, so they apply to this request only.
        val augmentedUserPrompt = buildString {
            append(userMessage)
            if (playwrightCapture != null) {
                // The first line break ends the user's text and the second leaves a blank line
                // before the capture header.
                appendLine()
                appendLine()
                appendLine("[LIVE CITADEL WEB DOM CAPTURE]")
                appendLine("URL: ${playwrightCapture.url}")
                // Title, load time and the link, button and input counts share one line to keep
                // the capture block short.
                appendLine("Title: ${playwrightCapture.title} · Load: ${playwrightCapture.loadLatencyMs}ms · Links=${playwrightCapture.linksCount}, Buttons=${playwrightCapture.buttonsCount}, Inputs=${playwrightCapture.inputsCount}")
                if (playwrightCapture.headings.isNotEmpty()) {
                    appendLine("Headings: ${playwrightCapture.headings.joinToString(" | ")}")
                }
                if (playwrightCapture.customEvalOutput.isNotBlank()) {
                    // Eval output is capped at 1200 characters; the DOM text preview below is
                    // added as given, with no cap here.
                    appendLine("Selector/Eval Output: ${playwrightCapture.customEvalOutput.take(1200)}")
                }
                if (playwrightCapture.domTextPreview.isNotBlank()) {
                    appendLine("Visible DOM Text: ${playwrightCapture.domTextPreview}")
                }
                // error is nullable, and a null or blank error adds no line.
                if (!playwrightCapture.error.isNullOrBlank()) {
                    appendLine("Capture Error: ${playwrightCapture.error}")
                }
            }
            // Search snippets get their own header after any capture block; blank snippets add
            // nothing.
            if (lokiWebSnippets.isNotBlank()) {
                appendLine()
                appendLine("[LIVE LOKI WEB SEARCH GROUNDING]")
                appendLine(lokiWebSnippets)
            }
        }

        // The same block runs for both attempts, so the history, prompt and streaming logic are
        // identical on the fallback.
        return runWithFallback(persona, liveSystemContext, isExecutiveOwner, entertainmentBotName, entertainmentBotStyle) { model ->
            val chat = model.startChat(historyContents)
            // The buffer is created inside the block, so a fallback attempt starts the accumulated
            // text again from empty, and the callback then restarts from the fallback's first
            // chunk.
            val sb = StringBuilder()
            chat.sendMessageStream(augmentedUserPrompt).collect { response ->
                val delta = response.text
                // Chunks with null or empty text are skipped, so the callback never fires with
                // unchanged text.
                if (!delta.isNullOrEmpty()) {
                    sb.append(delta)
                    onStreamingChunk(sb.toString())
                }
            }
            // The returned string matches the last value passed to onStreamingChunk, or is empty
            // if no chunk carried text.
            sb.toString()
        }
    }
}
