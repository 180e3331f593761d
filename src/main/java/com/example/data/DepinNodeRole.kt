/*
 * Enumerates node roles with display labels; fromRaw maps a stored enum name back and falls back
 * to GATEWAY for unknown names.
 */
package com.example.data

enum class DepinNodeRole(val label: String) {
    GATEWAY("Gateway / RPC"),
    COMPUTE_AI("Compute / AI"),
    STORAGE("Storage / Pin"),
    RELAY("Bandwidth / Relay"),
    SENSOR("Telemetry / Edge");

    companion object {
        fun fromRaw(raw: String): DepinNodeRole = DepinNodeRole.entries.firstOrNull { it.name == raw } ?: GATEWAY
    }
}
