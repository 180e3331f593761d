/*
 * Turns a failed Firestore operation into a JSON error report, logs it at error level under the
 * FirestoreError tag and returns the same string. handleFirestoreError first picks the most
 * specific throwable in the cause chain, then records the current FirebaseAuth user, passing every
 * email through redactEmailForLog so release builds keep only the first character and the domain.
 * OperationType names the kind of operation in the report.
 */
package com.example.data

import android.util.Log
import com.example.BuildConfig
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Log only the non-sensitive parts of a user's email: the first character of
// the local part and the full domain. The raw address is an identifying
// attribute, so it is never written to logcat in production. Debug builds keep
// the full address.
private fun redactEmailForLog(email: String?): String? {
    if (email.isNullOrBlank()) return null
    if (BuildConfig.DEBUG) return email
    val atIndex = email.indexOf('@')
    // Needs two or more characters before '@': an atIndex of 0 or 1, or -1 when '@' is missing,
    // gives "[redacted]"; otherwise the result is the first character, three asterisks, then '@'
    // and the domain.
    return if (atIndex > 1) "${email.first()}***${email.substring(atIndex)}" else "[redacted]"
}

/**
 * The kind of operation that failed, as the report names it in operationType.
 */
enum class OperationType(val value: String) {
    LIST("list"),
    GET("get"),
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    WRITE("write"),
}

fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Walk the cause chain to surface the most specific error: prefer a
    // FirebaseFirestoreException, otherwise the first cause that is not a
    // CancellationException, falling back to the exception itself.
    val rootError = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }
            .firstOrNull { it !is CancellationException }
        ?: exception

    // With no signed-in user every value below is null; org.json's put with a null value drops the
    // key, so authInfo then holds only an empty providerInfo array.
    val currentUser = FirebaseAuth.getInstance().currentUser
    val auth = JSONObject().apply {
        put("userId", currentUser?.uid)
        put("email", redactEmailForLog(currentUser?.email))
        put("emailVerified", currentUser?.isEmailVerified)
        put("tenantId", currentUser?.tenantId)
        put("providerInfo", JSONArray(
            currentUser?.providerData?.map {
                JSONObject().apply {
                    put("providerId", it.providerId)
                    put("email", redactEmailForLog(it.email))
                }
            } ?: emptyList<JSONObject>()
        ))
    }
    
    val errorJson = JSONObject().apply {
        // Exceptions without a message fall back to their toString text.
        put("error", rootError.message ?: rootError.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", auth)
    }
    
    val jsonString = errorJson.toString()
    Log.e("FirestoreError", "Firestore Error: $jsonString")
    return jsonString
}
