/*
 * Chains a tie-break onto an existing comparator, so the update time is compared only when
 * previous returns zero.
 */
package com.example.data

/**
 * Secondary comparator ordering two entries by [com.example.data.VaultNote.updatedAt]
 * descending (newest first). Used to tie-break when [previous] considers two items
 * equal. A null Timestamp is treated as Long.MAX_VALUE to float to the top.
 */
class UpdatedAtDescendingComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        // Every element must be a VaultNote or the cast throws, and only whole seconds are
        // compared, so notes updated within the same second stay tied.
        val aTimeVal = (a as VaultNote).updatedAt?.seconds ?: Long.MAX_VALUE
        val bTimeVal = (b as VaultNote).updatedAt?.seconds ?: Long.MAX_VALUE
        // With a at 200 and b at 100 seconds this returns -1, so a sorts first.
        return bTimeVal.compareTo(aTimeVal) // newest updatedAt first
    }
}
