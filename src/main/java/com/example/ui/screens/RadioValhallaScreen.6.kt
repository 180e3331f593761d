/*
 * Shows a dialog that collects a custom radio station's name, genre and stream URL, and passes the
 * values to the caller only after they pass checks. Each field's text lives in Compose state
 * remembered inside the dialog. The confirm button trims the input, checks the name length and
 * then the URL through NetworkUrlGuard, and either shows the first failing message or calls
 * onConfirm. The dialog never closes itself, so hiding it is left to the caller, through onDismiss
 * or in response to onConfirm.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.security.NetworkUrlGuard

/**
 * onConfirm receives name, genre and URL in that order, all trimmed, with genre never blank.
 */
@Composable
private fun AddStationDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    // Remembered state survives recomposition but starts fresh each time the dialog enters
    // composition.
    var customName by remember { mutableStateOf("") }
    var customGenre by remember { mutableStateOf("Custom Stream") }
    var customUrl by remember { mutableStateOf("") }
    // Null means no message is shown; only the confirm handler assigns it.
    var validationError by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Custom Radio") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Test tags let UI tests find the name field, the URL field and the save button;
                // the genre field has none.
                OutlinedTextField(
                    value = customName,
                    onValueChange = { customName = it },
                    label = { Text("Radio Name") },
                    modifier = Modifier.fillMaxWidth().testTag("station_name_input"),
                    singleLine = true
                )
                OutlinedTextField(
                    value = customGenre,
                    onValueChange = { customGenre = it },
                    label = { Text("Genre") },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. Viking War Drums") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = customUrl,
                    onValueChange = { customUrl = it },
                    label = { Text("Stream URL (https only)") },
                    modifier = Modifier.fillMaxWidth().testTag("station_url_input"),
                    singleLine = true
                )
                if (validationError != null) {
                    // orEmpty is needed because a delegated var is not smart-cast to non-null
                    // after the check above.
                    Text(text = validationError.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val cleanName = customName.trim()
                    val cleanUrl = customUrl.trim()
                    if (cleanName.isEmpty() || cleanName.length > 80) {
                        // Length is measured after trimming, so "  Odin  " counts as 4 characters
                        // and passes, while a blank name fails.
                        validationError = "Station name must be 1 to 80 characters."
                    } else if (!NetworkUrlGuard.isSafeWebNavigationUrl(cleanUrl)) {
                        // The name check runs first, so when both the name and the URL are bad,
                        // only the name message appears.
                        validationError = "Stream URL must be a valid public https:// URL."
                    } else {
                        // A blank genre falls back to the default label
                        onConfirm(
                            cleanName,
                            if (customGenre.trim().isEmpty()) "Custom Stream" else customGenre.trim(),
                            cleanUrl,
                        )
                    }
                },
                modifier = Modifier.testTag("station_save_confirm")
            ) {
                Text("Save Station")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}
