/*
 * Lets the ledger record flow emit null and keep going instead of failing its collectors.
 */
package com.example.ui

import android.util.Log
import com.example.data.XonkLedgerRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles errors while observing the Xonk ledger record. Cancellations are rethrown; other
 * failures are logged and a `null` record is emitted.
 */
internal suspend fun FlowCollector<XonkLedgerRecord?>.handleXonkLedgerError(error: Throwable) {
    if (error is CancellationException) {
        throw error
    }
    // Logged under the same tag as the other observation errors.
    Log.w("ValhallaVM", "Error observing XonkLedger", error)
    emit(null)
}
