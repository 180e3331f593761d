/*
 * The two kinds of Play pack: XONK API credits, or a SOL top-up settled to the active wallet. The
 * billing manager sends the kind's name as the receipt's "kind" and picks the endpoint by it.
 */
package com.example.billing

enum class PlayPackKind {
    /** Grants XONK API credit micros only; verified at the billing endpoint. */
    XONK_CREDIT,

    /** Orders SOL to the active wallet as well as credit micros; sent to the settlement endpoint. */
    SOL_TOPUP,
}
