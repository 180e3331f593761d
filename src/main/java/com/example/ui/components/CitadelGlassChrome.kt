/*
 * The frosted-glass chrome shared by the screens: a glass card whose 1 dp frame takes the colour the
 * caller gives, a window panel with a title bar in an accent colour, and the control-deck button
 * that opens the control centre (a cyan Apps icon above a "Deck" label). Each lays its content out
 * in a Column, so callers pass ColumnScope bodies.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.example.ui.theme.GlassDockSurface
import com.example.ui.theme.GlassFrost
import com.example.ui.theme.GlassSoftBorder
import com.example.ui.theme.NordicCyan

/**
 * A frosted-glass card: GlassFrost fill clipped to shape, framed by a 1 dp border in color (the
 * soft glass border unless the caller picks a status colour), with content laid out in a Column.
 */
@Composable
fun CitadelGlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    color: Color = GlassSoftBorder,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = shape,
        color = GlassFrost,
        border = BorderStroke(1.dp, color),
    ) {
        Column(content = content)
    }
}

/**
 * A full-width glass window: a title bar (an accent dot and the title in the accent colour) over a
 * thin accent divider, then the content. The frame takes the accent at 45 % alpha.
 */
@Composable
fun CitadelWindowPanel(
    title: String,
    accent: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    CitadelGlassCard(
        modifier = Modifier.fillMaxWidth(),
        color = accent.copy(alpha = 0.45f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(accent))
            Text(text = title, color = accent, style = MaterialTheme.typography.labelMedium)
        }
        HorizontalDivider(color = accent.copy(alpha = 0.25f))
        content()
    }
}

/**
 * The dock button that opens the control centre: the Apps icon and "Deck" label on the glass dock
 * surface, framed by the soft glass border. onClick runs on tap.
 */
@Composable
fun ControlDeckButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = GlassDockSurface,
        border = BorderStroke(1.dp, GlassSoftBorder),
    ) {
        // Icon and "Deck" label stacked in a centered column.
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
}
