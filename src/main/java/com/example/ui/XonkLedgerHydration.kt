/*
 * Folds a persisted ledger record into the view model, ignoring nulls. Lifetime totals take the
 * larger of stored and in-memory values on every record, so they only grow. The session is
 * restored only once per sign-in, guarded by hasHydratedXonkLedger (sign-out clears it and the
 * totals and starts a fresh session), then set and published to the runtime bus.
 */
package com.example.ui

import com.example.car.ValhallaRuntimeBus
import com.example.data.XonkLedgerRecord

class XonkLedgerHydration(
    private val viewModel: ValhallaViewModel,
) {
    suspend operator fun invoke(record: XonkLedgerRecord?) {
        if (record != null) {
            viewModel.persistedPlayUsdCents = maxOf(viewModel.persistedPlayUsdCents, record.totalPlayUsdCents)
            viewModel.persistedMicrosCredited = maxOf(viewModel.persistedMicrosCredited, record.totalMicrosCredited)
            viewModel.persistedSolMilli = maxOf(viewModel.persistedSolMilli, record.totalSolMilli)
            viewModel.persistedPurchaseCount = maxOf(viewModel.persistedPurchaseCount, record.purchaseCount)
            if (!viewModel.hasHydratedXonkLedger) {
                viewModel.hasHydratedXonkLedger = true
                val cur = viewModel._xonkSession.value
                // sessionActive comes straight from the record, while cap and spend keep the
                // larger value.
                val restored = cur.copy(
                    sessionActive = record.sessionActive,
                    dailyCapMicros = maxOf(cur.dailyCapMicros, record.dailyCapMicros),
                    spentMicrosToday = maxOf(cur.spentMicrosToday, record.spentMicrosToday)
                )
                viewModel._xonkSession.value = restored
                ValhallaRuntimeBus.publishXonk(restored)
            }
        }
    }
}
