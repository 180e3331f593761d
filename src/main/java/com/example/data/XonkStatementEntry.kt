/*
 * One statement row: operation, micros change, status and time label.
 */
package com.example.data

data class XonkStatementEntry(
    val id: String,
    val operation: String,
    val microsDelta: Int,
    val status: String,
    val timestampLabel: String,
)
