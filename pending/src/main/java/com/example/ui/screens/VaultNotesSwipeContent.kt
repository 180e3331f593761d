/*
 * Draws the backdrop shown behind a VaultNote row during a swipe, driven only by the direction
 * read from the shared SwipeToDismissBoxState. Content is a RowScope extension, so it must be
 * called from a Row-scoped slot. The direction picks the tint, the alignment and an icon-and-label
 * pair, and the settled state draws a plain surface with nothing on it.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.data.VaultNote
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.MonolithSurface
import com.example.ui.theme.RuneAmber

private class VaultNotesSwipeContent(private val dismissState: SwipeToDismissBoxState,
    private val note: VaultNote,
) {
    // Background shown behind a note while it is being swiped: pin on the right swipe, delete on the left.
    @Composable
    fun RowScope.Content() {
        // dismissDirection changes while the finger drags, so each recomposition re-reads it and
        // the colour, side and label flip as soon as the swipe reverses.
        val direction = dismissState.dismissDirection
        // Both action tints use 0.22 alpha so the card stays muted under the label; this when has
        // no else branch, so an added enum value would not compile.
        val bgColor = when (direction) {
            SwipeToDismissBoxValue.StartToEnd -> RuneAmber.copy(alpha = 0.22f)
            SwipeToDismissBoxValue.EndToStart -> CrimsonAlert.copy(alpha = 0.22f)
            SwipeToDismissBoxValue.Settled -> MonolithSurface
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(18.dp))
                .background(bgColor)
                .padding(horizontal = 20.dp),
            contentAlignment = if (direction ==
                    SwipeToDismissBoxValue.StartToEnd) Alignment.CenterStart else Alignment.CenterEnd,
        ) {
            when (direction) {
                SwipeToDismissBoxValue.StartToEnd -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Rounded.PushPin,
                        contentDescription = null,
                        tint = RuneAmber,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = if (note.pinned) "Unpin" else "Pin",
                        color = RuneAmber,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                SwipeToDismissBoxValue.EndToStart -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The text comes before the icon so the icon sits at the right edge, mirroring
                    // the pin row.
                    Text(
                        text = "Delete",
                        color = CrimsonAlert,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        imageVector = Icons.Rounded.DeleteOutline,
                        contentDescription = null,
                        tint = CrimsonAlert,
                    )
                }
                SwipeToDismissBoxValue.Settled -> Unit
            }
        }
    }
}
