/*
 * Stand-in for Firestore's read side (part of the in-memory Firestore of FirebaseFirestore.kt):
 * document and query snapshots, the `snapshots()` flows and `toObject`. `toObject` builds the
 * model through its no-argument constructor (every model field has a default) and sets each Java
 * field whose name is a stored field, converting stored Long/Double to the field's number type;
 * the @DocumentId field gets the document id. Stored fields with no matching field are skipped,
 * with a warning unless the class carries @IgnoreExtraProperties. A write reaches this database
 * at once, so a server timestamp is never pending: under ESTIMATE, the one behaviour the app
 * asks for, a @ServerTimestamp field reads the time of its write.
 */
package com.google.firebase.firestore

import android.util.Log
import java.lang.reflect.Modifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * One document as read: its fields, or none when it does not exist.
 */
class DocumentSnapshot internal constructor(private val path: String, val data: Map<String, Any?>?) {
    /** The last segment of the document's path. */
    val id: String get() = path.substringAfterLast('/')

    /** True when the document was there when read. */
    fun exists(): Boolean = data != null

    /** The document as a [valueType], or null when it does not exist. */
    fun <T> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? {
        val fields = data ?: return null
        val instance = valueType.getDeclaredConstructor().newInstance()
        val modelFields = valueType.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }
        for (field in modelFields) {
            val value = when {
                field.isAnnotationPresent(DocumentId::class.java) -> id
                field.name in fields -> fields[field.name]
                else -> continue
            }
            field.isAccessible = true
            field.set(instance, fieldValue(value, field.type, field.name, valueType))
        }
        if (!valueType.isAnnotationPresent(IgnoreExtraProperties::class.java)) {
            (fields.keys - modelFields.map { it.name }.toSet()).forEach {
                Log.w("Firestore", "No setter/field for $it found on class ${valueType.name}")
            }
        }
        return instance
    }

    /** How a server timestamp that is still pending reads (ESTIMATE: the local time). */
    enum class ServerTimestampBehavior { ESTIMATE }
}

/**
 * The documents a query matched.
 */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

/** The query's documents now, then again after every write that changes them. */
fun Query.snapshots(): Flow<QuerySnapshot> =
    db.changes.map { matches() }.distinctUntilChanged()
        .map { docs -> QuerySnapshot(docs.map { (path, fields) -> DocumentSnapshot(path, fields) }) }

/** The document now, then again after every write that changes it. */
fun DocumentReference.snapshots(): Flow<DocumentSnapshot> =
    db.changes.map { db.read(path) }.distinctUntilChanged().map { DocumentSnapshot(path, it) }

/** The document as a [T], or null when it does not exist. */
inline fun <reified T> DocumentSnapshot.toObject(serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior): T? =
    toObject(T::class.java, serverTimestampBehavior)

/** [value] in the type of the model field [name]; a stored number fits any number field. */
private fun fieldValue(value: Any?, type: Class<*>, name: String, model: Class<*>): Any? {
    val boxed = type.kotlin.javaObjectType
    return when {
        value == null || boxed.isInstance(value) -> value
        value is Number && boxed == java.lang.Integer::class.java -> value.toInt()
        value is Number && boxed == java.lang.Long::class.java -> value.toLong()
        value is Number && boxed == java.lang.Double::class.java -> value.toDouble()
        value is Number && boxed == java.lang.Float::class.java -> value.toFloat()
        else -> throw RuntimeException(
            "Could not deserialize object. Failed to convert a value of type ${value.javaClass.name} " +
                "to ${type.simpleName} (found in field '$name' of ${model.name})",
        )
    }
}
