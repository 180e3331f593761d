package com.example.network

/**
 * Live telemetry snapshot of the phone (battery, RAM, storage, etc.).
 */
data class PhoneLiveTelemetry(
    val deviceModel: String,
    val androidRelease: String,
    val securityPatch: String,
    val batteryPct: Int,
    val isCharging: Boolean,
    val powerSaveMode: Boolean,
    val availableRamMb: Long,
    val freeStorageGb: Double,
    val bluetoothEnabled: Boolean,
    val torchOn: Boolean,
    val audioRoute: String,
    val networkSummary: String,
)
