/*
 * Casts each upstream value to a QuerySnapshot, runs its documents through the caller's mapper and
 * emits whatever the mapper returns downstream, null included.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class UserCollectionMapCollector<T>(
    private val collector: FlowCollector<Any?>,
    private val mapper: (List<DocumentSnapshot>) -> Any?
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(mapper((value as QuerySnapshot).documents))
    }
}
