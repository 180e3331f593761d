/*
 * Immutable snapshot of device battery, power, thermal, CPU and memory readings, plus a flag for
 * idle compute eligibility.
 */
package com.example.network

data class DeviceComputeTelemetry(
    val batteryPct: Int = 100,
    val isCharging: Boolean = false,
    val isPowerSave: Boolean = false,
    val isScreenIdle: Boolean = false,
    val thermalStatusLabel: String = "NOMINAL",
    val cpuCores: Int = 4,
    val freeRamMb: Long = 256L,
    val idleComputeEligible: Boolean = true
)
