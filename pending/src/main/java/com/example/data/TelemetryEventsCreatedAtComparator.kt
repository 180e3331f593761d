/*
 * Puts telemetry events newest first by createdAt seconds, and events without createdAt count as
 * Long.MAX_VALUE, so they come first.
 */
package com.example.data

internal class TelemetryEventsCreatedAtComparator() : Comparator<AppTelemetryEvent> {
    override fun compare(
        a: AppTelemetryEvent,
        b: AppTelemetryEvent
    ): Int {
        return compareValues(b.createdAt?.seconds ?: Long.MAX_VALUE, a.createdAt?.seconds ?: Long.MAX_VALUE)
    }
}
