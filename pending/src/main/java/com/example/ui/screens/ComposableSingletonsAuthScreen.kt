/*
 * Holds ready-made composable lambdas for an auth screen: a small header label and a padded column
 * of three feature rows. Keeping them as values in a singleton object lets every caller reuse the
 * same lambda instances.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber

object ComposableSingletonsAuthScreen {
    /**
     * Text size comes from the active theme's labelMedium style, while the color is the fixed
     * NordicCyan rather than a theme color.
     */
    val HiveNodeLabel: @Composable () -> Unit = {
        Text(
            text = "HIVE NODE // ANDROID OS",
            color = NordicCyan,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }

    /**
     * The ColumnScope receiver means callers must invoke this from inside a Column-scoped content
     * block; it still lays out its own inner Column, spacing rows 12dp apart.
     */
    val FeatureColumn: @Composable (ColumnScope.() -> Unit) = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            FeatureLine(icon = Icons.Rounded.Bolt, iconTint = NordicCyan, title = "Odin AI Companion & Entertainment", desc = "Customizable AI companion, PG-13 trivia, stories & voice")
            FeatureLine(icon = Icons.Rounded.Radio, iconTint = RuneAmber, title = "Global Stream & Radio Valhalla", desc = "Swipe-learned video feeds, synthwave radio & 3D sandbox")
            // Unlike the two rows above, this tint is read from the current color scheme, so it
            // changes with the theme.
            FeatureLine(icon = Icons.Rounded.Shield, iconTint = MaterialTheme.colorScheme.tertiary, title = "Phone & BYOK DePIN + Signal Lab", desc = "Opt-in idle Epoch points, Keystore Solana vault & Loki search")
        }
    }
}
