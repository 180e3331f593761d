/*
 * Output dataset shapes, each with a display label and file extension.
 */
package com.example.ai

enum class QLoRAExportFormat(val label: String, val extension: String) {
    CHATML_SFT("ChatML SFT (.jsonl)", "jsonl"),
    ALPACA_SFT("Alpaca Instruct (.jsonl)", "jsonl"),
    DPO_PREFERENCE("DPO Chosen/Rejected (.jsonl)", "jsonl"),
}
