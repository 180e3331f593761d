/*
 * Immutable record of one dataset build: the JSONL payload with its SHA-256 hex digest, per-source
 * sample counts, token estimate and previews.
 */
package com.example.ai

data class QLoRADatasetBuildResult(
    val format: QLoRAExportFormat,
    val totalSamples: Int,
    val odinPairsCount: Int,
    val vaultSamplesCount: Int,
    val dpoPairsCount: Int,
    val readPageSamplesCount: Int,
    val redactedSecretsCount: Int,
    val estimatedTokens: Int,
    val jsonlPayload: String,
    val sha256Hex: String,
    val previews: List<QLoRASamplePreview>,
    val builtAtLabel: String
)
