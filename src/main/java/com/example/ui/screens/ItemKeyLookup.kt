/*
 * Turns a per-item key function into an index-based lookup over a fixed list.
 */
package com.example.ui.screens

// Maps a list index to the key of the item at that index.
private class ItemKeyLookup<T>(
    private val key: (Any?) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws from List.get.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
