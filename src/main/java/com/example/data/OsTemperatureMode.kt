/*
 * Temperature unit choices whose labels include the unit symbol.
 */
package com.example.data

enum class OsTemperatureMode(val label: String) {
    AUTOMATIC("Automatic"),
    CELSIUS("Celsius (°C)"),
    FAHRENHEIT("Fahrenheit (°F)")
}
