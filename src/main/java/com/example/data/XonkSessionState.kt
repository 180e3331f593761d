/*
 * Read-side view of a session's daily spending and statement rows.
 */
package com.example.data

data class XonkSessionState(
    val sessionActive: Boolean = false,
    val dailyCapMicros: Int = 10_000,
    val spentMicrosToday: Int = 0,
    val statements: List<XonkStatementEntry> = emptyList(),
) {
    /**
     * Clamped at zero: cap 10000, spent 12000 gives 0.
     */
    val remainingMicros: Int
        get() = (dailyCapMicros - spentMicrosToday).coerceAtLeast(0)
}
