/*
 * Converts each document snapshot into a ledger record, emitting null when the document does not
 * exist.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

class XonkLedgerSnapshotCollector(
    private val collector: FlowCollector<XonkLedgerRecord?>
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // ESTIMATE fills pending server timestamps with a local estimate instead of null.
        val data = if (!value.exists()) null else value.toObject(
            XonkLedgerRecord::class.java,
            DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
        )
        collector.emit(data)
    }
}
