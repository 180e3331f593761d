/*
 * Renders the body of one key-slot card as a row. The left side shows the slot's label, scope and
 * vault status, and the right side holds a selection button. The slot and its optional stored
 * metadata are read-only inputs. Whether the slot is the selected one is read from the caller, and
 * a tap on the button hands the slot to the caller's selection.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.security.ExecutiveControlKeySlot
import com.example.security.StoredNodeKeyMeta
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber

/**
 * Meta is null when the slot has no stored key, and that alone decides the status line's text and
 * colour. Declared on ColumnScope, so it can only be called from inside a Column's content block.
 */
@Composable
fun ColumnScope.SlotCardContent(
    slot: ExecutiveControlKeySlot,
    meta: StoredNodeKeyMeta?,
    selected: Boolean,
    onSelect: (ExecutiveControlKeySlot) -> Unit,
) {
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
                modifier = Modifier.testTag("slot_status_${slot.name}"),
            )
        }
        IconButton(
            onClick = { onSelect(slot) },
            modifier = Modifier.minimumInteractiveComponentSize().testTag("slot_select_${slot.name}"),
        ) {
            SlotIcon(selected)
        }
    }
}

/** A filled radio mark in cyan for the selected slot, an empty one otherwise. */
@Composable
private fun SlotIcon(selected: Boolean) {
    Icon(
        imageVector = if (selected) Icons.Rounded.RadioButtonChecked else Icons.Rounded.RadioButtonUnchecked,
        contentDescription = null,
        tint = if (selected) NordicCyan else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
