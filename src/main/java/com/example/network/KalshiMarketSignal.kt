/*
 * Carries one market's prices in cents, its volume and its timing, and derives an implied yes
 * percentage.
 */
package com.example.network

data class KalshiMarketSignal(
    val ticker: String,
    val title: String,
    val subtitle: String,
    val yesBidCents: Int,
    val yesAskCents: Int,
    val lastPriceCents: Int,
    val volume24h: Long,
    val openInterest: Long,
    val category: String,
    val closeTimeIso: String,
) {
    val impliedYesPct: Int
        get() = when {
            lastPriceCents in 1..99 -> lastPriceCents
            // With no usable last price, a bid of 40 and an ask of 45 give 42, because integer
            // division truncates; prices outside 1..99 fall through to 50.
            yesBidCents in 1..99 && yesAskCents in 1..99 -> ((yesBidCents + yesAskCents) / 2)
            yesBidCents in 1..99 -> yesBidCents
            else -> 50
        }
}
