/*
 * Renders the body of one key-slot card as a row. The left side shows the slot's label, scope and
 * vault status, and the right side holds a selection button. The slot and its optional stored
 * metadata are read-only inputs. The selection state is shared with the caller and handed to the
 * click action.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.security.ExecutiveControlKeySlot
import com.example.security.StoredNodeKeyMeta
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.RuneAmber

/**
 * Meta is null when the slot has no stored key, and that alone decides the status line's text and
 * colour.
 */
private class SlotCardContent(
    private val slot: ExecutiveControlKeySlot,
    private val meta: StoredNodeKeyMeta?,
    private val selectedKeySlot: MutableState<ExecutiveControlKeySlot>,
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column's content block.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1f gives this text column all the width the icon button leaves, which pushes
            // the button to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(text = slot.label, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                Text(text = slot.scope, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // With metadata, the line shows VAULTED, the masked preview and the SHA256
                // fingerprint in emerald. Without it, the line shows Not Configured and the
                // default header's label in amber.
                Text(
                    text = meta?.let { "VAULTED: ${it.maskedPreview} · SHA256 ${it.sha256Fingerprint}" } ?: "Not Configured (${slot.defaultHeader.label})",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (meta != null) EmeraldSignal else RuneAmber,
                )
            }
            // Keyed on the slot's ordinal, so the same action instance survives recomposition and
            // is rebuilt only when a different slot is shown.
            val onClick = remember(slot.ordinal) { SlotSelectAction(slot, selectedKeySlot) }
            IconButton(onClick = onClick, modifier = Modifier.minimumInteractiveComponentSize()) {
                SlotIcon(slot)
            }
        }
    }
}
