/*
 * Declares file-private constants: a log tag and a five-second timeout in milliseconds.
 */
package com.example.ui

private const val TAG = "ValhallaVM"

private const val STOP_TIMEOUT_MILLIS = 5000L
