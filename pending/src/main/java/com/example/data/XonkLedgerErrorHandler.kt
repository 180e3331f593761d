/*
 * Handles a failure from the ledger snapshot stream by finding any Firestore exception in the
 * cause chain and reporting it only for the observed user. It always rethrows the original
 * throwable, so the flow still fails.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class XonkLedgerErrorHandler(
    private val repository: ValhallaRepository,
    private val uid: String,
    private val path: String
) {
    suspend operator fun invoke(
        collector: FlowCollector<XonkLedgerRecord?>,
        e: Throwable
    ) {
        // Extract FirebaseFirestoreException if wrapped
        val firestoreEx = generateSequence(e) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()

        // A Firestore error anywhere in the chain is still reported even when the outer throwable
        // is a cancellation.
        if (firestoreEx == null && e is CancellationException) {
            // Rethrow plain cancellation without reporting it
            throw e
        }

        // A throwable that is not an Exception and has no Firestore cause is never reported.
        val toLog = firestoreEx ?: e as? Exception
        if (toLog != null) {
            // Only report if the current user is still the one being observed
            if (repository.auth.currentUser?.uid == uid) {
                handleFirestoreError(toLog, OperationType.GET, path)
            }
        }
        // The original is rethrown, not the unwrapped Firestore exception, so callers see the
        // failure unchanged.
        throw e
    }
}
