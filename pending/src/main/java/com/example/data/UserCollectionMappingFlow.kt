/*
 * Applies a document-list mapper to every snapshot from the source flow, and each collect wraps
 * the collector in UserCollectionMapCollector.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserCollectionMappingFlow(
    private val flow: Flow<*>,
    private val mapper: (List<DocumentSnapshot>) -> Any?
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        flow.collect(UserCollectionMapCollector(collector, mapper))
    }
}
