/*
 * Shows a modal dialog that collects a custom radio station's name, genre and stream address, and
 * passes them to the caller only after they pass validation. The field text and the current error
 * message live in remembered Compose state. Editing the name or the URL clears the error. The
 * confirm button checks the trimmed values in a fixed order and shows only the first failing
 * message. On success it calls onConfirm and then onDismiss, while Cancel and outside taps call
 * only onDismiss.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.DeepCyan
import com.example.ui.theme.MonolithMutedGray
import com.example.ui.theme.MonolithSurface

@Composable
private fun AddStationDialog(
    onDismiss: () -> Unit,
    onConfirm: (name: String, genre: String, streamUrl: String) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var genre by remember { mutableStateOf("") }
    var streamUrl by remember { mutableStateOf("https://") }
    // A null value means there is no error. A non-null message turns the name and URL borders to
    // their error state and shows the red text below the fields.
    var validationError by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ajouter une radio personnalisée", style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; validationError = null },
                    label = { Text("Nom de la station") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    isError = validationError != null,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = DeepCyan,
                        unfocusedBorderColor = MonolithMutedGray,
                        cursorColor = DeepCyan
                    ),
                    shape = RoundedCornerShape(8.dp)
                )

                // Genre is optional and is never validated, only trimmed on confirm. For that
                // reason, editing it does not clear a pending error.
                OutlinedTextField(
                    value = genre,
                    onValueChange = { genre = it },
                    label = { Text("Genre (ex: Ambient, Prog, Synthwave)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = DeepCyan,
                        unfocusedBorderColor = MonolithMutedGray,
                        cursorColor = DeepCyan
                    ),
                    shape = RoundedCornerShape(8.dp)
                )

                // Allowing up to three lines lets a long stream address wrap so the user can see
                // all of it instead of scrolling a single line.
                OutlinedTextField(
                    value = streamUrl,
                    onValueChange = { streamUrl = it; validationError = null },
                    label = { Text("URL du Stream (MP3, AAC, PLS, M3U)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 3,
                    isError = validationError != null,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = DeepCyan,
                        unfocusedBorderColor = MonolithMutedGray,
                        cursorColor = DeepCyan
                    ),
                    shape = RoundedCornerShape(8.dp)
                )

                if (validationError != null) {
                    // Because validationError is a delegated var, Kotlin cannot smart-cast it
                    // after the null check above. The non-null assertion relies on that check
                    // having just passed.
                    Text(
                        text = validationError!!,
                        color = Color(0xFFFF6B6B),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // Checks the fields before handing the station over and closing the dialog
                val trimmedName = name.trim()
                val trimmedUrl = streamUrl.trim()
                when {
                    // The checks run top to bottom and stop at the first match. A name of "   "
                    // trims to empty and reports the name error, even if the URL is also invalid.
                    trimmedName.isEmpty() -> validationError = "Le nom de la station est obligatoire."
                    trimmedUrl.isEmpty() || trimmedUrl == "https://" -> validationError = "L'URL du stream est obligatoire."
                    !trimmedUrl.startsWith("http://") && !trimmedUrl.startsWith("https://") -> {
                        validationError = "L'URL doit commencer par http:// ou https://"
                    }
                    else -> {
                        // The values are handed over trimmed. An empty genre is passed as an empty
                        // string.
                        onConfirm(trimmedName, genre.trim(), trimmedUrl)
                        // Closing after onConfirm means the caller receives the station before the
                        // dialog leaves composition.
                        onDismiss()
                    }
                }
            }) {
                Text("Ajouter à ma liste", color = DeepCyan)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Annuler")
            }
        },
        containerColor = MonolithSurface
    )
}
