/*
 * Finds the Firestore cause of a collection flow error and reports it while the same user is
 * signed in.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class UserCollectionErrorHandler(
    private val repository: ValhallaRepository,
    private val uid: String,
    private val path: String
) {
    suspend operator fun invoke(collector: FlowCollector<*>, error: Throwable) {
        // Walks the cause chain from error and keeps the first FirebaseFirestoreException it
        // finds.
        val exception = generateSequence(error as Throwable?) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // A cancellation with no Firestore cause is rethrown without being reported.
        if (exception == null && error is CancellationException) {
            throw error
        }
        val actualError = exception ?: error
        // Reporting is skipped after a sign-out or a user switch, and for a Throwable that is not
        // an Exception.
        if (actualError is Exception && repository.auth.currentUser?.uid == uid) {
            handleFirestoreError(actualError, OperationType.LIST, path)
        }
        // The original error is rethrown, never the unwrapped cause.
        throw error
    }
}
