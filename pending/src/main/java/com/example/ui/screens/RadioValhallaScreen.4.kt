/*
 * Draws the inside of a radio station card from a RadioStation and an optional
 * StreamHealthCheckResult, and holds no state of its own. A padded column holds a header row and
 * an optional status row below it. All clicks go straight to the caller's lambdas, and passing
 * null for the save or delete lambda removes that button.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.RadioStation
import com.example.network.StreamHealthCheckResult
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.RuneAmber

// Content of a station card: the station icon, title, detail line, the
// stream-health and action buttons, and a status row with health and votes.
@Composable
fun ColumnScope.StationCardContent(
    station: RadioStation,
    selected: Boolean,
    health: StreamHealthCheckResult?,
    onCheckHealth: () -> Unit,
    onSave: (() -> Unit)?,
    onDelete: (() -> Unit)?
) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The selected state changes the backing tile, the icon and its tint together, so a
            // selected card shows an amber equalizer in place of the cyan radio.
            Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).background(if (selected) RuneAmber.copy(alpha = 0.2f) else ObsidianVoid), contentAlignment = Alignment.Center) {
                Icon(if (selected) Icons.Rounded.GraphicEq else Icons.Rounded.Radio, contentDescription = null, tint = if (selected) RuneAmber else NordicCyan)
            }
            Spacer(Modifier.width(12.dp))
            // The weight of 1f lets the text column take the width the fixed icon and buttons
            // leave over, so long titles ellipsize rather than pushing the buttons off the card.
            Column(Modifier.weight(1f)) {
                Text(station.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank fields are dropped, the "Not recorded" language is dropped, and the
                // bitrate is added only when it is positive. For example, genre Jazz, country NO,
                // language Not recorded, codec MP3 and 128 kbps give "Jazz · NO · MP3 128k". With
                // a bitrate of 0 the codec shows alone as "MP3", and if every field is blank the
                // line is empty.
                Text(listOfNotNull(station.genre.takeIf { it.isNotBlank() }, station.countryCode.takeIf { it.isNotBlank() }, station.language.takeIf { it.isNotBlank() && it != "Not recorded" }, station.codec.takeIf { it.isNotBlank() && station.bitrateKbps > 0 }?.let { "$it ${station.bitrateKbps}k" } ?: station.codec.takeIf { it.isNotBlank() }).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The icon turns green only after a check has returned isLive true. When no check has
            // run or the check failed, it stays cyan.
            IconButton(onClick = onCheckHealth, modifier = Modifier.minimumInteractiveComponentSize()) { Icon(Icons.Rounded.NetworkCheck, contentDescription = "Check stream health", tint = if (health?.isLive == true) EmeraldSignal else NordicCyan) }
            // A null callback omits the button entirely, which is how callers choose between save
            // and delete actions.
            if (onSave != null) IconButton(onClick = onSave, modifier = Modifier.minimumInteractiveComponentSize()) { Icon(Icons.Rounded.BookmarkAdd, contentDescription = "Save stream station", tint = NordicCyan) }
            if (onDelete != null) IconButton(onClick = onDelete, modifier = Modifier.minimumInteractiveComponentSize()) { Icon(Icons.Rounded.Delete, contentDescription = "Delete stream station", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The row shows only when there is a health result or a positive vote count. With no
        // health result and zero votes, the directory verification label below is not shown
        // either.
        if (health != null || station.votes > 0) Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // A fresh health result takes priority over the directory's isVerifiedLive flag. On
            // failure, the error text is shown when present, otherwise the HTTP code, so a null
            // error with code 404 reads "CHECK FAILED · HTTP 404".
            if (health != null) Text(if (health.isLive) "LIVE VERIFIED · HTTP ${health.httpCode} · ${health.latencyMs}ms" else "CHECK FAILED · ${health.error ?: "HTTP ${health.httpCode}"}", color = if (health.isLive) EmeraldSignal else CrimsonAlert, style = MaterialTheme.typography.labelSmall) else Text(if (station.isVerifiedLive) "Directory Verified Live" else "Unverified", color = if (station.isVerifiedLive) EmeraldSignal else RuneAmber, style = MaterialTheme.typography.labelSmall)
            // With SpaceBetween this count sits at the right edge, and it is hidden at zero votes.
            if (station.votes > 0) Text("${station.votes} votes", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
