/*
 * Proof kinds, each paired with a display label.
 */
package com.example.data

enum class ZkProofKind(val label: String) {
    GROTH16("Groth16"),
    RFC9162_MERKLE("RFC 9162 Merkle"),
    DAG_RUN("DAG Run"),
    XONK_RECEIPT("XONK Receipt");

    companion object {
        /**
         * Matches the constant name, not the label; any unknown string falls back to GROTH16.
         */
        fun fromRaw(raw: String): ZkProofKind {
            return entries.firstOrNull { it.name == raw } ?: GROTH16
        }
    }
}
