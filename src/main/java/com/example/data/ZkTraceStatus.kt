/*
 * Maps stored status names to display labels; any unrecognized raw name resolves to VERIFIED.
 */
package com.example.data

enum class ZkTraceStatus(val label: String) {
    VERIFIED("Verified"),
    PENDING("Pending"),
    FAILED("Failed");

    companion object {
        fun fromRaw(raw: String): ZkTraceStatus = entries.firstOrNull { it.name == raw } ?: VERIFIED
    }
}
