/*
 * Renders one market signal as a card inside a parent Column and sends every user action back to
 * the caller through callbacks. The card shows the category, the implied YES percentage as text
 * and as a bar, the bid/ask/volume line and a row of four action buttons. It holds no state of its
 * own. The only state it writes is the shared search text and the sub-tab index, which the search
 * button updates before and after running a search.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.network.KalshiMarketSignal
import com.example.network.LokiSearchType
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid

/**
 * Declared on ColumnScope, so it can only be called from inside a Column; the card is redrawn
 * whenever the signal or the two state holders it reads change.
 */
@Composable
internal fun ColumnScope.LokiToolsSignalCard(
    signal: KalshiMarketSignal,
    onPlacePaperPick: (KalshiMarketSignal, String) -> Unit,
    searchInput: MutableState<String>,
    onRunSearch: (String, LokiSearchType) -> Unit,
    onAskOdinSignal: (KalshiMarketSignal) -> Unit,
    subTab: MutableIntState,
) {
    // spacedBy(8.dp) puts gaps only between children that are actually emitted, so a skipped
    // subtitle leaves no extra blank gap.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = NordicCyan.copy(alpha = 0.14f),
            ) {
                Text(
                    signal.category.uppercase(),
                    color = NordicCyan,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Shows impliedYesPct exactly as stored, so the text and the bar below always show the
            // same value.
            Text(
                "${signal.impliedYesPct}% IMPLIED YES",
                color = EmeraldSignal,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            signal.title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        // A blank or whitespace-only subtitle emits nothing; a long one is cut to two lines with
        // an ellipsis.
        if (!signal.subtitle.isBlank()) {
            Text(
                signal.subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The percentage is turned into a 0..1 fraction by dividing by 100f. For example, 63
        // becomes 0.63, so the bar fills 63% of its width. The float divisor keeps the division
        // from being integer division.
        LinearProgressIndicator(
            progress = { signal.impliedYesPct / 100f },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp)),
            color = EmeraldSignal,
            trackColor = ObsidianVoid,
        )
        // Bid and ask are shown as whole cents, for example "Bid 61¢ / Ask 64¢".
        Text(
            "Bid ${signal.yesBidCents}¢ / Ask ${signal.yesAskCents}¢ · 24h Vol ${signal.volume24h} · ${signal.category}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // Each of the four buttons has weight 1.0, so each gets a quarter of the row width left
        // after the three 6.dp gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The side is passed to the callback as the literal "YES" or "NO" together with the
            // unchanged signal, so the caller must match these exact strings.
            Button(
                onClick = { onPlacePaperPick(signal, "YES") },
                modifier = Modifier.weight(1.0f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = EmeraldSignal,
                    contentColor = ObsidianVoid,
                ),
                contentPadding = PaddingValues(8.dp, 6.dp),
            ) {
                Text("Paper YES", style = MaterialTheme.typography.labelSmall)
            }
            OutlinedButton(
                onClick = { onPlacePaperPick(signal, "NO") },
                modifier = Modifier.weight(1.0f),
                contentPadding = PaddingValues(8.dp, 6.dp),
            ) {
                Text("Paper NO", style = MaterialTheme.typography.labelSmall)
            }
            // The query is the ticker text before the first dash, for example "ABCD-24DEC-T5"
            // gives "ABCD". A ticker with no dash is used whole. The search field is filled first,
            // so the field shows the query that was run.
            OutlinedButton(
                onClick = {
                    // Search the event this market belongs to and switch to the search tab
                    val base = signal.ticker
                        .split("-")
                        .firstOrNull()
                        .orEmpty()
                    searchInput.value = base
                    onRunSearch(base, LokiSearchType.EVENT)
                    subTab.intValue = 1
                },
                modifier = Modifier.weight(1.0f),
                contentPadding = PaddingValues(8.dp, 6.dp),
            ) {
                Text("Sleuth", style = MaterialTheme.typography.labelSmall)
            }
            // Passes the whole signal unchanged and does not touch the search text or the sub-tab.
            OutlinedButton(
                onClick = { onAskOdinSignal(signal) },
                modifier = Modifier.weight(1.0f),
                contentPadding = PaddingValues(8.dp, 6.dp),
            ) {
                Text("Ask Odin", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
