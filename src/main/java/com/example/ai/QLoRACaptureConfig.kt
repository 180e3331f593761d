/*
 * Holds, with defaults, which data sources to capture, whether to scrub secrets, and the base
 * model, adapter, sequence-length and trainer settings for a training export.
 */
package com.example.ai

data class QLoRACaptureConfig(
    val includeOdinConversations: Boolean = true,
    val includeVaultRunbooks: Boolean = true,
    val includeFeedDpoPairs: Boolean = true,
    val includeReadPagesContext: Boolean = true,
    val scrubSecrets: Boolean = true,
    val baseModelId: String = "Qwen/Qwen2.5-7B-Instruct",
    val loraRank: Int = 16,
    val loraAlpha: Int = 32,
    val learningRate: String = "2e-4",
    val maxSeqLength: Int = 2048,
    val trainerEndpointUrl: String = "https://trainer.example/api/v1/qlora/jobs",
    val exportFormat: QLoRAExportFormat = QLoRAExportFormat.CHATML_SFT,
)
