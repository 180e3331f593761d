/*
 * Renders one token holding as a card row, with a left column for the symbol, name and a one-line
 * mint address and a right-aligned column for the amount and its USD value. The hideBalances flag
 * masks the amount and hides the USD line.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.network.SplTokenAsset
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.NordicCyan

import java.util.Locale

/**
 * A card's ColumnScope content block, called inside the card's content lambda.
 */
@Composable
fun ColumnScope.AssetCardContent(
    asset: SplTokenAsset,
    hideBalances: Boolean
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1 gives this column the leftover width, so a long mint is cut off with an
        // ellipsis instead of pushing the amount column off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "${asset.symbol} · ${asset.name}", style = MaterialTheme.typography.titleSmall)
            Text(
                text = asset.mint,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = if (hideBalances) "••••" else String.format(Locale.US, "%.4f", asset.uiAmount),
                color = NordicCyan,
                style = MaterialTheme.typography.titleSmall
            )
            // The USD line appears only when balances are visible and a price exists. It shows
            // usdValue to two decimals, so 3.1 becomes "$3.10".
            if (hideBalances.not() && asset.usdPrice != null) {
                Text(
                    text = String.format(Locale.US, "$%.2f", asset.usdValue),
                    color = EmeraldSignal,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
