/*
 * Turns a flow observation failure into a UI error state, preferring a Firestore exception found
 * anywhere in the cause chain; toUiStateFlow calls it from its catch operator.
 */
package com.example.ui

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Looks for a [FirebaseFirestoreException] in the [Throwable] cause chain and emits a
 * [DataUiState.Error] for it (or for the original error). Cancellations without a Firestore
 * error in the chain are rethrown.
 */
internal suspend fun<T> FlowCollector<DataUiState<T>>.emitObservationError(error: Throwable, label: String) {
    // Walks error, error.cause and so on lazily, stopping at the first Firestore exception.
    val firestoreError = generateSequence(error) { it.cause }
        .filterIsInstance<FirebaseFirestoreException>()
        .firstOrNull()
    // A cancellation that wraps a Firestore exception is still reported as an error rather than
    // rethrown.
    if (firestoreError == null && error is CancellationException) {
        throw error
    }
    val rootError = firestoreError ?: error
    Log.w("ValhallaVM", "Error observing $label", rootError)
    emit(DataUiState.Error(rootError.localizedMessage ?: "Failed to load $label"))
}
