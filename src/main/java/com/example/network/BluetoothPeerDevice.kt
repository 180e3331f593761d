/*
 * Value type for a Bluetooth peer's name, address and bonded flag; equality compares all three.
 */
package com.example.network

data class BluetoothPeerDevice(
    val name: String,
    val address: String,
    val isBonded: Boolean,
)
