/*
 * Exposes a snapshot flow as a flow of ledger records, and each collect call collects source
 * through the converting collector.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class XonkLedgerRecordFlow(
    private val source: Flow<DocumentSnapshot>
) : Flow<XonkLedgerRecord?> {
    override suspend fun collect(collector: FlowCollector<XonkLedgerRecord?>) {
        source.collect(XonkLedgerSnapshotCollector(collector))
    }
}
