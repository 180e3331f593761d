/*
 * Immutable tab entry pairing a title with its URL string.
 */
package com.example.ui.screens

private data class VyoosTab(val title: String, val url: String)
