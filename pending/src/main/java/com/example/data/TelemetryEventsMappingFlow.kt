/*
 * Exposes an untyped snapshot flow as sorted AppTelemetryEvent lists by wrapping each downstream
 * collector in TelemetryEventsMapCollector.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TelemetryEventsMappingFlow(
    private val flow: Flow<*>
) : Flow<List<AppTelemetryEvent>> {
    override suspend fun collect(collector: FlowCollector<List<AppTelemetryEvent>>) {
        flow.collect(TelemetryEventsMapCollector(collector))
    }
}
