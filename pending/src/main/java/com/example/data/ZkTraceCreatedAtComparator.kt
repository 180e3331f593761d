/*
 * Sorts traces by creation second alone, newest first, with no further tie-break, so traces
 * created within the same second compare equal.
 */
package com.example.data

/**
 * Orders [com.example.data.ZkTrace] entries by [com.example.data.ZkTrace.createdAt]
 * descending (newest first). A null Timestamp is treated as Long.MAX_VALUE
 * so it floats to the top.
 */
class ZkTraceCreatedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Every element must be a ZkTrace or the cast throws.
        val aTimeVal = (a as ZkTrace).createdAt?.seconds ?: Long.MAX_VALUE
        val bTimeVal = (b as ZkTrace).createdAt?.seconds ?: Long.MAX_VALUE
        return bTimeVal.compareTo(aTimeVal) // newest createdAt first
    }
}
