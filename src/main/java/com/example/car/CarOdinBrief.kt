/*
 * Immutable status brief whose defaults describe a clean, nominal, live state when constructed
 * without arguments.
 */
package com.example.car

data class CarOdinBrief(
    val headline: String = "Odin Co-Pilot Ready",
    val spokenSummary: String = "All ValhallaOS gateways nominal. Space boost active.",
    val defenseClean: Boolean = true,
    val timestampLabel: String = "Live"
)
