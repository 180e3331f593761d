/*
 * Fixed set of note categories whose stored enum name maps back through fromRaw, where unknown or
 * renamed values fall back to RUNBOOK instead of failing.
 */
package com.example.data

/**
 * Categories a note can be filed under, each with a display label.
 */
enum class NoteTag(val label: String) {
    RUNBOOK("Runbook"),
    ARCHITECTURE("Architecture"),
    COMMAND("Command"),
    JOURNAL("Journal");

    companion object {
        /** Resolves a stored raw name back to a tag, defaulting unknowns to [RUNBOOK]. */
        fun fromRaw(raw: String): NoteTag = values().firstOrNull { it.name == raw } ?: RUNBOOK
    }
}
