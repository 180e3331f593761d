/*
 * Orders notes by pinned in descending order, because b is compared before a.
 */
package com.example.data

internal class VaultNotePinnedComparator() : Comparator<VaultNote> {
    override fun compare(
        a: VaultNote,
        b: VaultNote
    ): Int {
        return compareValues(b.pinned, a.pinned)
    }
}
