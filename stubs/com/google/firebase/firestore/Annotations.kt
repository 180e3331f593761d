/*
 * Stand-ins for Firestore's model annotations and its exception type (part of the in-memory
 * Firestore of FirebaseFirestore.kt). The annotations are kept at run time and read by
 * DocumentSnapshot.toObject; a failed write's Task carries a FirebaseFirestoreException.
 */
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

/** Marks the field that receives the document id. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DocumentId

/** Marks a timestamp field that the server fills in. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServerTimestamp

/** Lets a model skip stored fields it has no field for without a warning. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

/** A database operation that failed, such as an update of a missing document. */
class FirebaseFirestoreException(message: String) : FirebaseException(message)
