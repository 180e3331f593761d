/*
 * Holds fixed mint addresses for seven tokens and a lookup table from each address to its display
 * metadata.
 */
package com.example.network

object SolanaKnownMints {
    const val WSOL_MINT = "So11111111111111111111111111111111111111112"
    const val USDC_MINT = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
    const val USDT_MINT = "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB"
    const val JUP_MINT = "JUPyiwrYJFskUPiHa7hkeR8VUtAeFoSYbKedZNsDvCN"
    const val BONK_MINT = "DezXAZ8z7PnrnRJjz3wXBoRgixCa6xjnB7YaB1pPB263"
    const val WIF_MINT = "EKpQGSJtjMFqKZ9KQanSqYXRcF8fBopzLHYxdM65zcjm"
    const val RAY_MINT = "4k3Dyjzvzp8eMZWUXbBCjEvwSkkk59S5iCNLY3QrkX6R"

    /**
     * Each value nests Pair(symbol to name, Int), so callers read value.first.first for the
     * symbol, value.first.second for the name and value.second for the integer; an unlisted mint
     * gives null from get.
     */
    val mintSymbols = mapOf(
        WSOL_MINT to Pair("SOL" to "Solana", 9),
        USDC_MINT to Pair("USDC" to "USD Coin", 6),
        USDT_MINT to Pair("USDT" to "Tether USD", 6),
        JUP_MINT to Pair("JUP" to "Aggregator Token", 6),
        BONK_MINT to Pair("BONK" to "Bonk", 5),
        WIF_MINT to Pair("WIF" to "dogwifhat", 6),
        RAY_MINT to Pair("RAY" to "Pool Token", 6)
    )
}
