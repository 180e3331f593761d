/*
 * The ODIN panel: the chat with Odin. The kept messages (the welcome line while there are none),
 * the reply streaming in below them, the persona choice, clearing the history, and the command
 * input with its voice and send buttons; while the voice capture runs, or after it failed, its
 * partial transcript or status shows above the input. It only shows state and reports taps; the
 * view model does the work.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.OdinMessage
import com.example.data.OdinPersona
import com.example.network.DeepgramUiState
import com.example.ui.DataUiState
import com.example.ui.components.CitadelGlassCard
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber
import com.example.ui.theme.SteelMuted

/**
 * Draws the chat from the passed state and reports every action through a callback. The only local
 * state is the draft input and the list's scroll position.
 */
@Composable
fun OdinScreen(
    messagesState: DataUiState<List<OdinMessage>>,
    streamingReply: String?,
    persona: OdinPersona,
    voice: DeepgramUiState,
    onSelectPersona: (OdinPersona) -> Unit,
    onSend: (String) -> Unit,
    onClear: () -> Unit,
    onToggleVoice: () -> Unit,
) {
    // rememberSaveable keeps the draft across configuration changes.
    var input by rememberSaveable { mutableStateOf("") }
    val messages = (messagesState as? DataUiState.Success)?.data.orEmpty()
    // Sending needs non-blank text and no reply in progress, so a new prompt cannot go out while
    // one is streaming in. The keyboard action checks the same flag that enables the button.
    val canSend = input.isNotBlank() && streamingReply == null
    // The send button and the keyboard's Send action share this lambda. The draft goes out exactly
    // as typed, untrimmed, and then the field clears.
    val send = {
        onSend(input)
        input = ""
    }
    val listState = rememberLazyListState()
    // Index of the last item: the kept messages plus the streaming bubble. With 3 messages and a
    // reply streaming it is 3, which is the streaming bubble. In Success with messages, no status
    // item comes before them, so the index matches the list.
    val lastIndex = messages.size + (if (streamingReply != null) 1 else 0) - 1
    // Keyed on the index, the effect scrolls when a message or the streaming bubble is added, not
    // while the streaming text grows. It skips index 0 and -1, meaning one item or none.
    LaunchedEffect(lastIndex) {
        if (lastIndex > 0) listState.scrollToItem(lastIndex)
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp).testTag("panel_odin"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.nav_odin), style = MaterialTheme.typography.headlineSmall, color = NordicCyan)
            // Clear is disabled while there are no kept messages.
            TextButton(onClick = onClear, enabled = messages.isNotEmpty(), modifier = Modifier.testTag("odin_clear")) { Text("Clear history") }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OdinPersona.entries.forEach { option ->
                FilterChip(
                    selected = option == persona,
                    onClick = { onSelectPersona(option) },
                    label = { Text(option.label) },
                    modifier = Modifier.testTag("odin_persona_${option.name}"),
                )
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("odin_messages"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // At most one status item leads the list. It is the error, the loading note, or the
            // welcome line while Success has no messages and nothing is streaming.
            when (messagesState) {
                is DataUiState.Error -> item { Text(messagesState.message, color = CrimsonAlert) }
                DataUiState.Loading -> item { Text("Loading the chat…", color = SteelMuted) }
                is DataUiState.Success -> if (messages.isEmpty() && streamingReply == null) {
                    item { Text(stringResource(R.string.odin_welcome), color = SteelMuted) }
                }
            }
            items(messages, key = { it.id }) { message -> MessageBubble(message.role, message.text) }
            if (streamingReply != null) {
                // The streaming bubble has a fixed key and the "model" role, so it is drawn on the
                // left. An empty reply shows an ellipsis until text arrives.
                item(key = "streaming") { MessageBubble("model", streamingReply.ifEmpty { "…" }) }
            }
        }
        // The voice line shows only when the status differs from that of a freshly constructed
        // DeepgramUiState. The partial transcript is shown instead of the status label unless it
        // is blank.
        if (voice.statusLabel != DeepgramUiState().statusLabel) {
            Text(voice.partialTranscript.ifBlank { voice.statusLabel }, color = RuneAmber, modifier = Modifier.testTag("odin_voice_status"))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { Text(stringResource(R.string.odin_command_placeholder)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (canSend) send() }),
                modifier = Modifier.weight(1f).testTag("odin_input"),
            )
            // Icon, description and tint all follow isRecording; the tap only reports the toggle.
            IconButton(onClick = onToggleVoice, modifier = Modifier.testTag("odin_voice")) {
                Icon(
                    if (voice.isRecording) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                    contentDescription = if (voice.isRecording) "Stop listening" else "Speak to Odin",
                    tint = if (voice.isRecording) RuneAmber else NordicCyan,
                )
            }
            IconButton(onClick = send, enabled = canSend, modifier = Modifier.testTag("odin_send")) {
                Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = "Send", tint = if (canSend) NordicCyan else SteelMuted)
            }
        }
    }
}

/** One chat turn: the user's on the right in amber, Odin's on the left in cyan. */
@Composable
private fun MessageBubble(role: String, text: String) {
    // Only the exact role "user" counts as the user's. Any other role, such as the "model" used
    // for the streaming bubble, goes on the left.
    val fromUser = role == "user"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start) {
        // Bubbles take 85% of the width, so the row's arrangement decides which side the gap falls
        // on.
        CitadelGlassCard(modifier = Modifier.fillMaxWidth(0.85f), color = if (fromUser) RuneAmber.copy(alpha = 0.45f) else NordicCyan.copy(alpha = 0.45f)) {
            Text(text, Modifier.padding(12.dp), color = if (fromUser) RuneAmber else MaterialTheme.colorScheme.onSurface)
        }
    }
}
