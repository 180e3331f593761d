/*
 * Immutable row for one program in a control list: display labels, includedInQlora and isPaused
 * flags, and a nullable pendingGapNote.
 */
package com.example.ui

data class CitadelProgramControlItem(
    val id: String,
    val title: String,
    val domainOrTarget: String,
    val routeName: String,
    val healthLabel: String,
    val xonkCostLabel: String,
    val includedInQlora: Boolean,
    val isPaused: Boolean,
    val pendingGapNote: String?
)
