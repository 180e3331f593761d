/*
 * Holds a composable lambda, defined once at file level, that draws a cyan Apps icon above a
 * "Deck" label, both centered in a padded column.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.NordicCyan

// Icon and "Deck" label stacked in a centered column.
internal val controlDeckLabel: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content description gives accessibility services the full action, since the visible
        // label only says "Deck".
        Icon(
            imageVector = Icons.Rounded.Apps,
            contentDescription = "Open Control Deck",
            modifier = Modifier.size(18.dp),
            tint = NordicCyan
        )
        // The text uses the same NordicCyan color as the icon, and maxLines = 1 keeps it on one
        // line.
        Text(
            text = "Deck",
            color = NordicCyan,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
