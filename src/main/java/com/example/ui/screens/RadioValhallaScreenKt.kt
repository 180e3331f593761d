/*
 * Holds two fixed, ordered lists of filter choices, one for countries and one for tags, each
 * starting with an entry labeled All.
 */
package com.example.ui.screens

// Directory filter options: query value paired with its display label.
private val DIRECTORY_COUNTRIES = listOf(
    "" to "All", "US" to "US", "GB" to "UK", "FR" to "FR",
    "DE" to "DE", "FI" to "FI", "JP" to "JP", "AR" to "AR"
)
/**
 * Tag query values are lowercase words, while their display labels are capitalized.
 */
private val DIRECTORY_TAGS = listOf(
    "" to "All", "synthwave" to "Synthwave", "electronic" to "Electronic",
    "ambient" to "Ambient", "house" to "House", "jazz" to "Jazz",
    "talk" to "Talk", "news" to "News"
)
