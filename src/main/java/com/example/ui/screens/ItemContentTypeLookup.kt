/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.example.ui.screens

// Maps a list index to the content type of the item at that index.
private class ItemContentTypeLookup<T>(
    private val contentType: (Any?) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from List.get before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
