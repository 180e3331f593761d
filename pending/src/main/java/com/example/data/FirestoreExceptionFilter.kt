/*
 * Predicate that is true only for FirebaseFirestoreException instances and false for null or any
 * other value.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestoreException

internal object FirestoreExceptionFilter : Function1<Any?, Boolean> {
    override fun invoke(it: Any?): Boolean {
        return it is FirebaseFirestoreException
    }
}
