/*
 * Stand-in for Cloud Firestore (firebase-firestore is not served here): a small working database
 * kept in memory, with only the members the app calls. Documents are field maps keyed by their
 * path; a write reaches this "server" at once, so each FieldValue.serverTimestamp() becomes the
 * time of the write and whole numbers are stored as Long, as Firestore stores them. Tasks come
 * back already complete, from the real play-services-tasks, so `await()` works on them. Queries
 * read the direct children of a collection in document-id order, filtered by `whereEqualTo` and
 * cut by `limit`. `snapshots()` (DocumentSnapshot.kt) emits at once and again after every change that
 * alters its result. The database is one per process; `reset()` empties it.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.TreeMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The in-memory database: every document of every collection, in path order.
 */
class FirebaseFirestore private constructor() {
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val version = MutableStateFlow(0L)

    /** Counts the writes; snapshot flows re-read their documents whenever it moves. */
    internal val changes: StateFlow<Long> = version

    /** The collection at [collectionPath] (for example "telemetryEvents"). */
    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /** A batch of deletes that [WriteBatch.commit] applies together. */
    fun batch(): WriteBatch = WriteBatch(this)

    /** Drops every document, as a fresh database would start. */
    fun reset() {
        write { it.clear() }
    }

    /** Runs [change] on the documents under the lock and tells the snapshot flows. */
    internal fun <T> write(change: (MutableMap<String, Map<String, Any?>>) -> T): T =
        synchronized(this) { change(documents).also { version.value += 1 } }

    /** The fields of the document at [path], or null when there is none. */
    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    /** The (path, fields) pairs of the documents directly under [collectionPath]. */
    internal fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(this) {
            documents.entries
                .filter { it.key.substringBeforeLast('/') == collectionPath }
                .map { it.key to it.value }
        }

    companion object {
        private val instance = FirebaseFirestore()

        /** The one database of this process. */
        fun getInstance(): FirebaseFirestore = instance
    }
}

/**
 * A query over one collection: equality filters and a limit, applied in document-id order.
 */
open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val maxCount: Long = Long.MAX_VALUE,
) {
    /** Keeps the documents whose [field] equals [value]. */
    fun whereEqualTo(field: String, value: Any?): Query =
        Query(db, collectionPath, filters + (field to storedValue(value, null)), maxCount)

    /** Keeps at most the first [limit] documents. */
    fun limit(limit: Long): Query = Query(db, collectionPath, filters, limit)

    /** The matching (path, fields) pairs as they stand now. */
    internal fun matches(): List<Pair<String, Map<String, Any?>>> =
        db.children(collectionPath)
            .filter { (_, fields) -> filters.all { (field, value) -> fields[field] == value } }
            .take(maxCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
}

/**
 * A collection: a query over all its documents, and the way to name one of them.
 */
class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    /** A new document with a random 20-character id, as Firestore makes them. */
    fun document(): DocumentReference =
        document((1..20).map { AUTO_ID_CHARS.random() }.joinToString(""))

    /** The document [documentPath] of this collection. */
    fun document(documentPath: String): DocumentReference =
        DocumentReference(db, "$collectionPath/$documentPath")

    private companion object {
        const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

/**
 * One document's place in the database; its writes complete at once.
 */
class DocumentReference internal constructor(internal val db: FirebaseFirestore, val path: String) {
    /** The last segment of the path. */
    val id: String get() = path.substringAfterLast('/')

    /** The subcollection [collectionPath] of this document. */
    fun collection(collectionPath: String): CollectionReference = CollectionReference(db, "$path/$collectionPath")

    /** Replaces the document's fields with [data], making the document if needed. */
    fun set(data: Map<String, Any?>): Task<Void> = db.write { documents ->
        documents[path] = storedFields(data)
        Tasks.forResult<Void>(null)
    }

    /** Changes the given fields; fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = db.write { documents ->
        val current = documents[path]
            ?: return@write Tasks.forException<Void>(
                FirebaseFirestoreException("NOT_FOUND: No document to update: $path"),
            )
        documents[path] = current + storedFields(data)
        Tasks.forResult<Void>(null)
    }

    /** Removes the document; succeeds when it is already gone. */
    fun delete(): Task<Void> = db.write { documents ->
        documents.remove(path)
        Tasks.forResult<Void>(null)
    }

    /** The document as it stands now (a snapshot that does not exist when it is missing). */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(path, db.read(path)))
}

/**
 * Deletes gathered here are applied together, under one lock, by [commit].
 */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val deletes = mutableListOf<String>()

    /** Adds the deletion of [documentRef] to the batch. */
    fun delete(documentRef: DocumentReference): WriteBatch = apply { deletes += documentRef.path }

    /** Applies every gathered delete at once. */
    fun commit(): Task<Void> = db.write { documents ->
        deletes.forEach { documents.remove(it) }
        Tasks.forResult<Void>(null)
    }
}

/**
 * The sentinel that a write replaces with the time of the write.
 */
class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Stands for the server's time when the write lands. */
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

/**
 * The fields as the database keeps them: server timestamps filled in with one time for the whole
 * write, whole numbers as Long and fractions as Double.
 */
private fun storedFields(data: Map<String, Any?>): Map<String, Any?> {
    val now = Timestamp.now()
    return data.mapValues { (_, value) -> storedValue(value, now) }
}

private fun storedValue(value: Any?, now: Timestamp?): Any? = when (value) {
    is FieldValue -> now
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    else -> value
}
