/*
 * Holds the immutable state of a social bridge screen: sync and bot-dispatch flags, discovered and
 * custom channels, dispatch logs and a last-synced label.
 */
package com.example.ui

import com.example.network.SocialBotDispatchLog
import com.example.network.SocialChannel

data class SocialBridgeUiState(
    val isSyncing: Boolean = false,
    val isDispatchingBot: Boolean = false,
    val discoveredChannels: List<SocialChannel> = emptyList(),
    val customWebhooks: List<SocialChannel> = emptyList(),
    val dispatchLogs: List<SocialBotDispatchLog> = emptyList(),
    val lastSyncedLabel: String = ""
)
