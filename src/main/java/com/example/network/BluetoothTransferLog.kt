/*
 * Immutable record of one mesh transfer, holding display strings, a byte count and a success flag;
 * equality covers every field.
 */
package com.example.network

data class BluetoothTransferLog(
    val id: String,
    val timestampLabel: String,
    val direction: String,
    val peerLabel: String,
    val payloadPreview: String,
    val pqDigestShort: String,
    val bytesTransferred: Int,
    val success: Boolean,
)
