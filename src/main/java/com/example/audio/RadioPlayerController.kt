/*
 * Holds only a private string constant, visible nowhere outside this file.
 */
package com.example.audio

private const val TAG = "RadioPlayerController"
