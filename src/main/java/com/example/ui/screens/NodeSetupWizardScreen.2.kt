/*
 * Composes one lazy-list item that heads the node setup list, picking its title from the ownership
 * flag and reading the step from a shared mutable int state, so the counter recomposes whenever a
 * caller changes that state.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber

// Header row of the setup list: node icon, setup title, step counter and the sign-out button.
@Composable
private fun LazyItemScope.signOutItem(onSignOut: () -> Unit, isExecutiveOwner: Boolean, userEmail: String, stepState: MutableIntState) {
    // SpaceBetween pushes the icon-and-text group to the start and the sign-out button to the far
    // end of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A 42dp circle filled with NordicCyan at 16% alpha forms a faint badge behind the
            // full-colour icon.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(NordicCyan.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription keeps screen readers from announcing the icon, leaving
                // the title text to describe the item.
                Icon(Icons.Rounded.Hub, contentDescription = null, tint = NordicCyan)
            }
            Column {
                Text(
                    text = if (isExecutiveOwner) "HIVE LINE NODE SETUP" else "OUTSIDE HIVE & MICRO-NODE SETUP",
                    color = NordicCyan,
                    style = MaterialTheme.typography.titleMedium
                )
                // The step state is zero-based, so a value of 0 shows "STEP 1 OF 3". The total of
                // 3 is fixed here. A blank or whitespace-only email shows "OPERATOR".
                Text(
                    text = "STEP ${stepState.intValue + 1} OF 3 · ${userEmail.ifBlank { "OPERATOR" }}",
                    color = RuneAmber,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // The button only invokes onSignOut, so the sign-out work happens wherever the caller's
        // lambda does it.
        TextButton(onClick = onSignOut) { Text("SIGN OUT", color = MaterialTheme.colorScheme.error) }
    }
}
