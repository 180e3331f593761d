/*
 * Lists the DePIN auth choices, pairing a display label with the HTTP header name each one uses.
 */
package com.example.data

/**
 * Auth header flavour used for DePIN edge providers.
 * [fromRaw] maps a stored enum name back to a value, falling back to [NONE].
 */
enum class DepinAuthHeader(val label: String, val headerName: String?) {
    /**
     * NONE is the only entry with a null headerName.
     */
    NONE("No Key", null),
    BEARER("Bearer Token", "Authorization"),
    X_API_KEY("X-API-Key", "X-API-Key"),
    X_VALOS_TOKEN("X-ValOS-Token", "X-ValOS-Token");

    companion object {
        /**
         * Matching is exact and case-sensitive on the enum name, so "bearer" yields NONE, not
         * BEARER.
         */
        fun fromRaw(raw: String): DepinAuthHeader =
            entries.firstOrNull { it.name == raw } ?: NONE
    }
}
