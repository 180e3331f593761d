/*
 * Turns chat history, vault notes, feed reactions and read-page logs into one JSONL training
 * payload, one JSON object per line, in the export format chosen in the config. buildDataset runs
 * four source sections in a fixed order. Each section cleans its text through a shared local
 * helper, appends lines and bumps its own counter. The joined payload is then hashed and
 * summarised in a result object. buildJobManifestJson works on that result afterwards, pairing the
 * config's training settings with the dataset hash, its counts and a truncated copy of the
 * payload, and dispatchJob posts that manifest to the trainer endpoint.
 */
package com.example.ai

import com.example.data.DepinAuthHeader
import com.example.data.OdinMessage
import com.example.data.ReadPageEntry
import com.example.data.VaultNote
import com.example.network.ControlPlaneService
import com.example.network.GlobalFeedItem
import com.example.network.OdinGestureSignal
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds QLoRA fine-tuning JSONL from Odin console chats, Citadel vault runbooks,
 * and Global Feed DPO pairs (liked vs skipped/muted streams).
 */
object QLoRAEngine {

    /**
     * Key-like tokens to mask, tried in list order; each match becomes the same marker string.
     */
    private val SECRET_PATTERNS = listOf(
        Regex("""valos_(?:depin|mn)_[A-Za-z0-9_\-]+"""),
        Regex("""AIza[0-9A-Za-z\-_]{25,45}"""),
        Regex("""(?:sk|hf|cf|xoxb|xapp)-[A-Za-z0-9\-_]{16,}"""),
        Regex("""Bearer\s+[A-Za-z0-9\-._~+/]+=*""", RegexOption.IGNORE_CASE),
        Regex("""\b[1-9A-HJ-NP-Za-km-z]{80,96}\b"""),
    )

    /**
     * Returns the masked text and the number of matches replaced across all patterns.
     */
    fun redactSecrets(text: String): Pair<String, Int> {
        var scrubbed = text
        var count = 0
        // Each pattern runs on the output of the one before, so text already replaced by an
        // earlier pattern is not counted again unless the marker itself matches.
        SECRET_PATTERNS.forEach { pattern ->
            scrubbed = pattern.replace(scrubbed) {
                count++
                "[REDACTED_SECRET]"
            }
        }
        return scrubbed to count
    }

    /**
     * Sections append in a fixed order (console, vault, feed, read pages), so the payload order,
     * and therefore its hash, follows that order for the same inputs.
     */
    fun buildDataset(
        config: QLoRACaptureConfig,
        odinMessages: List<OdinMessage>,
        vaultNotes: List<VaultNote>,
        likedFeedItems: List<GlobalFeedItem>,
        gestureSignals: List<OdinGestureSignal>,
        readPages: List<ReadPageEntry>,
        systemPromptSeed: String,
    ): QLoRADatasetBuildResult {
        var redactedSecrets = 0
        var conversationPairs = 0
        var vaultSamples = 0
        var dpoPairs = 0
        var readPageSamples = 0
        val lines = mutableListOf<String>()
        val previews = mutableListOf<QLoRASamplePreview>()

        // Always trims. Masking and the running redactedSecrets count only happen when
        // scrubSecrets is on, so with it off the result reports zero redactions.
        fun clean(raw: String): String {
            if (!config.scrubSecrets) return raw.trim()
            val (scrubbed, hits) = redactSecrets(raw.trim())
            redactedSecrets += hits
            return scrubbed
        }

        // The seed is cleaned too; if it trims to blank, the built-in persona line is used for
        // every ChatML sample.
        val systemPrompt = clean(systemPromptSeed).ifBlank {
            "You are Odin, the sovereign ValhallaOS engineer and XONK treasury strategist."
        }

        // --- Odin Console (SFT) ---
        if (config.includeOdinConversations && odinMessages.isNotEmpty()) {
            // Holds the latest unmatched user turn; a later user turn replaces it, so only the
            // last user message before a reply is paired.
            var pendingUser: OdinMessage? = null
            odinMessages.forEach { msg ->
                when (msg.role) {
                    "user" -> pendingUser = msg
                    "model" -> {
                        // A model turn with no pending user turn is skipped. Roles other than user
                        // and model fall through the when and change nothing.
                        val user = pendingUser ?: return@forEach
                        val userText = clean(user.text)
                        val modelText = clean(msg.text)
                        // The pending user turn is dropped when either side is blank after
                        // cleaning, so it cannot pair with a later reply.
                        if (userText.isBlank() || modelText.isBlank()) {
                            pendingUser = null
                            return@forEach
                        }
                        // One sample per pair, shaped by the format: ChatML carries the system
                        // prompt, Alpaca leaves input empty, and DPO pairs the reply against a
                        // fixed refusal.
                        val line = when (config.exportFormat) {
                            QLoRAExportFormat.CHATML_SFT -> {
                                JSONObject().apply {
                                    put("messages", JSONArray().apply {
                                        put(JSONObject().put("role", "system").put("content", systemPrompt))
                                        put(JSONObject().put("role", "user").put("content", userText))
                                        put(JSONObject().put("role", "assistant").put("content", modelText))
                                    })
                                    put("source", "odin_console")
                                }.toString()
                            }
                            QLoRAExportFormat.ALPACA_SFT -> {
                                JSONObject().apply {
                                    put("instruction", userText)
                                    put("input", "")
                                    put("output", modelText)
                                    put("source", "odin_console")
                                }.toString()
                            }
                            QLoRAExportFormat.DPO_PREFERENCE -> {
                                JSONObject().apply {
                                    put("prompt", userText)
                                    put("chosen", modelText)
                                    put("rejected", "I cannot access live ValhallaOS system state.")
                                    put("source", "odin_console")
                                }.toString()
                            }
                        }
                        lines.add(line)
                        // The preview's token estimate is characters divided by 4, e.g. 120 plus
                        // 280 characters gives 100.
                        conversationPairs++
                        previews.add(
                            QLoRASamplePreview(
                                id = "odin_${user.id}_${msg.id}",
                                sourceProgram = "Odin Console",
                                kindLabel = config.exportFormat.name,
                                previewText = "U: ${userText.take(70)} -> A: ${modelText.take(70)}",
                                estimatedTokens = (userText.length + modelText.length) / 4,
                            ),
                        )
                        // Reset after use, so a second consecutive model reply is ignored rather
                        // than reusing the same question.
                        pendingUser = null
                    }
                }
            }
        }

        // --- Citadel vault runbooks (SFT) ---
        if (config.includeVaultRunbooks && vaultNotes.isNotEmpty()) {
            // Each note becomes a question built from its lowercased tag and title, with the note
            // content as the answer.
            vaultNotes.forEach { note ->
                val title = clean(note.title)
                val content = clean(note.content)
                // Notes whose title or content cleans to blank produce no line and no preview.
                if (title.isBlank() || content.isBlank()) return@forEach
                val line = when (config.exportFormat) {
                    QLoRAExportFormat.CHATML_SFT -> {
                        JSONObject().apply {
                            put("messages", JSONArray().apply {
                                put(JSONObject().put("role", "system").put("content", systemPrompt))
                                put(JSONObject().put("role", "user").put("content", "Provide the ValhallaOS ${note.tag.lowercase()} specification for: $title"))
                                put(JSONObject().put("role", "assistant").put("content", content))
                            })
                            put("source", "citadel_vault_${note.tag.lowercase()}")
                        }.toString()
                    }
                    QLoRAExportFormat.ALPACA_SFT -> {
                        JSONObject().apply {
                            put("instruction", "Provide the ValhallaOS ${note.tag.lowercase()} specification for: $title")
                            put("input", "Tag: ${note.tag}")
                            put("output", content)
                            put("source", "citadel_vault")
                        }.toString()
                    }
                    QLoRAExportFormat.DPO_PREFERENCE -> {
                        JSONObject().apply {
                            put("prompt", "Provide the ValhallaOS ${note.tag.lowercase()} specification for: $title")
                            put("chosen", content)
                            put("rejected", "No documented runbook exists in Citadel Vault.")
                            put("source", "citadel_vault")
                        }.toString()
                    }
                }
                lines.add(line)
                vaultSamples++
                previews.add(
                    QLoRASamplePreview(
                        id = "vault_${note.id}",
                        sourceProgram = "Vault (${note.tag})",
                        kindLabel = "SFT",
                        previewText = "$title · ${content.take(90)}",
                        estimatedTokens = ("Provide the ValhallaOS ${note.tag.lowercase()} specification for: $title".length + content.length) / 4,
                    ),
                )
            }
        }

        // --- Global Feed DPO (liked vs muted/skipped) ---
        if (config.includeFeedDpoPairs) {
            // Positive signals come from explicitly liked items plus gestures with positive
            // deltaWeight, all rendered as the same title, source and tags label.
            val likedLabels = likedFeedItems.map { "${it.title} (${it.source.label}) [${it.tags.joinToString(", ")}]" }.toMutableList()
            likedLabels.addAll(
                gestureSignals
                    .filter { it.gesture.deltaWeight > 0 }
                    .map { "${it.itemTitle} (${it.sourceLabel}) [${it.tags.joinToString(", ")}]" },
            )
            // Distinct labels, so an item that is both liked and positively gestured counts once.
            val likedDistinct = likedLabels.distinct()

            // Zero-weight gestures land in neither list.
            val mutedSkipped = gestureSignals
                .filter { it.gesture.deltaWeight < 0 }
                .map { "${it.itemTitle} (${it.sourceLabel}) [${it.tags.joinToString(", ")}]" }
                .distinct()

            // Pair count follows the longer list, capped at 40; e.g. 3 liked and 5 muted gives 5
            // pairs.
            val pairCount = maxOf(likedDistinct.size, mutedSkipped.size).coerceAtMost(40)
            // Chosen labels cycle by modulo: with 3 liked, index 3 reuses liked[0]. With no liked
            // labels the divisor is coerced to 1, lookup index 0 misses, and every iteration is
            // skipped, so no pairs are made.
            repeat(pairCount) { index ->
                val chosen = likedDistinct.getOrElse(index % likedDistinct.size.coerceAtLeast(1)) { null }
                    ?: return@repeat
                // Past the end of the muted list this is null. The sample then gets a fixed
                // fallback rejection, and its preview is labelled PREF instead of DPO PAIR.
                val rejected = mutedSkipped.getOrElse(index) { null }
                val chosenText = clean("Recommend high-signal stream: $chosen")
                val rejectedText = rejected?.let { clean("Recommend muted/skipped stream: $it") }
                    ?: "Recommend uncurated off-topic stream without telemetry alignment."
                // Every feed sample shares this one prompt; only the chosen and rejected texts
                // vary.
                val prompt = "Rank and recommend the next Citadel discovery item aligned with operator gesture history."

                val line = when (config.exportFormat) {
                    QLoRAExportFormat.CHATML_SFT -> {
                        JSONObject().apply {
                            put("messages", JSONArray().apply {
                                put(JSONObject().put("role", "system").put("content", systemPrompt))
                                put(JSONObject().put("role", "user").put("content", prompt))
                                put(JSONObject().put("role", "assistant").put("content", chosenText))
                            })
                            put("source", "global_feed_flywheel")
                        }.toString()
                    }
                    QLoRAExportFormat.ALPACA_SFT -> {
                        JSONObject().apply {
                            put("instruction", prompt)
                            put("input", "Gesture Flywheel Signal")
                            put("output", chosenText)
                            put("source", "global_feed_flywheel")
                        }.toString()
                    }
                    QLoRAExportFormat.DPO_PREFERENCE -> {
                        JSONObject().apply {
                            put("prompt", prompt)
                            put("chosen", chosenText)
                            put("rejected", rejectedText)
                            put("source", "global_feed_dpo")
                        }.toString()
                    }
                }
                lines.add(line)
                dpoPairs++
                previews.add(
                    QLoRASamplePreview(
                        id = "dpo_$index",
                        sourceProgram = "Global Stream DPO",
                        kindLabel = if (rejected != null) "DPO PAIR" else "PREF",
                        previewText = chosenText.take(110),
                        estimatedTokens = (prompt.length + chosenText.length) / 4,
                    ),
                )
            }
        }

        // --- Read Pages Context (SFT) ---
        if (config.includeReadPagesContext && readPages.isNotEmpty()) {
            // At most the first 25 pages are used, and they are never previewed.
            readPages.take(25).forEach { page ->
                val title = clean(page.title)
                val url = clean(page.url)
                // Only title and url are cleaned; domain, liked and duration are inserted as they
                // are.
                val prompt = "Summarize why '$title' (${page.domain}) was logged in ValhallaOS reading context."
                val answer = "Operator explored $title at $url (domain=${page.domain}, liked=${page.liked}, dwell=${page.durationSec}s)."
                val line = when (config.exportFormat) {
                    QLoRAExportFormat.CHATML_SFT -> JSONObject().apply {
                        put("messages", JSONArray().apply {
                            put(JSONObject().put("role", "system").put("content", systemPrompt))
                            put(JSONObject().put("role", "user").put("content", prompt))
                            put(JSONObject().put("role", "assistant").put("content", answer))
                        })
                        put("source", "loki_read_pages")
                    }.toString()
                    QLoRAExportFormat.ALPACA_SFT -> JSONObject().apply {
                        put("instruction", prompt)
                        put("input", url)
                        put("output", answer)
                        put("source", "loki_read_pages")
                    }.toString()
                    QLoRAExportFormat.DPO_PREFERENCE -> JSONObject().apply {
                        put("prompt", prompt)
                        put("chosen", answer)
                        put("rejected", "Page history is unavailable.")
                        put("source", "loki_read_pages")
                    }.toString()
                }
                lines.add(line)
                readPageSamples++
            }
        }

        // Lines are joined with newlines and no trailing newline; an empty build yields an empty
        // payload.
        val payload = lines.joinToString("\n")
        // Whole-payload estimate at 4 characters per token, separate from the per-preview
        // estimates.
        val estimatedTokens = payload.length / 4
        // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256. The
        // bytes come from String.toByteArray, which is UTF-8 in Kotlin.
        val sha = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString("") { b ->
            "%02x".format(b)
        }

        // Previews keep only the first 15 in section order, so later sections may not appear. The
        // build stamp holds only the time of day.
        return QLoRADatasetBuildResult(
            format = config.exportFormat,
            totalSamples = lines.size,
            odinPairsCount = conversationPairs,
            vaultSamplesCount = vaultSamples,
            dpoPairsCount = dpoPairs,
            readPageSamplesCount = readPageSamples,
            redactedSecretsCount = redactedSecrets,
            estimatedTokens = estimatedTokens,
            jsonlPayload = payload,
            sha256Hex = sha,
            previews = previews.take(15),
            builtAtLabel = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
        )
    }

    /**
     * The dataset's hash and counts should come from a build made with the same config, since
     * format and training settings are read from config.
     */
    fun buildJobManifestJson(
        config: QLoRACaptureConfig,
        dataset: QLoRADatasetBuildResult,
        microNodeId: String,
    ): String {
        return JSONObject().apply {
            put("jobType", "qlora_sft_dpo")
            put("baseModel", config.baseModelId)
            put("loraRank", config.loraRank)
            put("loraAlpha", config.loraAlpha)
            put("learningRate", config.learningRate)
            put("maxSeqLength", config.maxSeqLength)
            put("format", config.exportFormat.name)
            put("sampleCount", dataset.totalSamples)
            put("estimatedTokens", dataset.estimatedTokens)
            put("datasetSha256", dataset.sha256Hex)
            put("microNodeId", microNodeId)
            // The embedded preview is the first 32000 characters of the payload and may cut a JSON
            // line in half.
            put("jsonlPreview", dataset.jsonlPayload.take(32000))
        }.toString()
    }

    /**
     * Posts the job manifest to the config's trainer endpoint with the trainer key as a Bearer
     * token, through the control plane's guarded client. The status carries the trainer's answer,
     * or the reason it was never reached.
     */
    suspend fun dispatchJob(
        config: QLoRACaptureConfig,
        dataset: QLoRADatasetBuildResult,
        microNodeId: String,
        trainerKey: String?,
        controlPlane: ControlPlaneService,
    ): QLoRADispatchStatus {
        val result = controlPlane.executeRequest(
            "POST",
            config.trainerEndpointUrl,
            DepinAuthHeader.BEARER,
            trainerKey,
            buildJobManifestJson(config, dataset, microNodeId),
        )
        return QLoRADispatchStatus(
            dispatchedAtLabel = result.timestampLabel,
            endpointUrl = result.url,
            httpCode = result.statusCode,
            success = result.isSuccess,
            responsePreview = result.error ?: result.bodyPreview.take(400),
            sampleCount = dataset.totalSamples,
            datasetSha256 = dataset.sha256Hex,
        )
    }
}
