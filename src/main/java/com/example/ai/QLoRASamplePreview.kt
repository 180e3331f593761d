package com.example.ai

/**
 * Preview of a single QLoRA sample.
 * @param id         Sample identifier
 * @param sourceProgram  Program the sample comes from
 * @param kindLabel  Label describing the kind of sample
 * @param previewText  Short text preview
 * @param estimatedTokens  Approximate token count for this sample
 */
data class QLoRASamplePreview(
    val id: String,
    val sourceProgram: String,
    val kindLabel: String,
    val previewText: String,
    val estimatedTokens: Int
)
