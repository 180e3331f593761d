/*
 * Turns each Firestore query snapshot from upstream into a list of AppTelemetryEvent objects,
 * sorted newest first, and passes that list to the wrapped collector.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class TelemetryEventsMapCollector<T>(
    private val collector: FlowCollector<List<AppTelemetryEvent>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every value must be a QuerySnapshot or the cast fails, and documents whose toObject
        // result is null are dropped.
        val list = (value as QuerySnapshot).documents.mapNotNull {
            it.toObject(AppTelemetryEvent::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        }.sortedWith(TelemetryEventsCreatedAtComparator())
        collector.emit(list)
    }
}
