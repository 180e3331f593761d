/*
 * Defines selectable assistant personas, each bundling a label, a short badge, a style directive
 * string and a Firebase AI ThinkingLevel, so one constant selects both the text instruction and
 * the reasoning depth.
 */
package com.example.data

import com.google.firebase.ai.type.ThinkingLevel

/**
 * Every constant must supply all four values; there are no defaults, so adding a persona means
 * choosing a directive and a ThinkingLevel explicitly.
 */
enum class OdinPersona(
    val label: String,
    val badge: String,
    val styleDirective: String,
    val thinkingLevel: ThinkingLevel
) {
    /**
     * Combines the traits of the four styles below into one directive, so its text overlaps
     * theirs; it runs at MEDIUM thinking.
     */
    FUSION(
        label = "Odin Council",
        badge = "COUNCIL",
        styleDirective = "Operate in Odin Multi-Discipline Council mode: combine systems & multimodal clarity, unfiltered real-time telemetry signal, rigorous security & edge-case verification, and deep polyglot code & math mastery into one concise, authoritative answer.",
        thinkingLevel = ThinkingLevel.MEDIUM
    ),
    /**
     * One of only two personas on ThinkingLevel.LOW, alongside the next entry; its directive asks
     * for markdown headings, diagrams and tables.
     */
    GEMINI(
        label = "Citadel Architect",
        badge = "CORE",
        styleDirective = "Adopt a structured systems-architect style: crisp hierarchical headings, actionable architectural diagrams/tables in markdown, fast multi-domain reasoning, and concrete verification steps.",
        thinkingLevel = ThinkingLevel.LOW
    ),
    GROK(
        label = "ValOS Telemetry",
        badge = "LIVE",
        styleDirective = "Adopt a sharp, high-signal, first-principles engineering style: cut straight through boilerplate, surface live Web DOM & Loki web telemetry and market realities candidly, and speak with crisp clarity without sacrificing technical accuracy.",
        thinkingLevel = ThinkingLevel.LOW
    ),
    /**
     * Back on MEDIUM thinking; the directive stresses careful reasoning and no fabricated claims.
     */
    CLAUDE(
        label = "Sentinel Analyst",
        badge = "ANALYST",
        styleDirective = "Adopt a thoughtful, precision-first security analyst style: reason carefully through cryptographic invariants, fail-closed security boundaries, clear prose, zero fabricated claims, and explicit trade-off analysis.",
        thinkingLevel = ThinkingLevel.MEDIUM
    ),
    /**
     * Also MEDIUM; asks for complete code, complexity bounds and step-by-step derivations.
     */
    QWEN(
        label = "Rune Coder",
        badge = "CODE",
        styleDirective = "Adopt an elite polyglot coding & math specialist style: deliver complete, production-ready Kotlin/TypeScript/Rust/ZK/Tensor code, complexity bounds, and exact step-by-step derivations.",
        thinkingLevel = ThinkingLevel.MEDIUM
    )
}
