/*
 * The SOLANA panel: the self-custody wallets of the device vault (create, import, select,
 * rename, remove), the cluster and an optional custom RPC, the active wallet's balance, token
 * cards and network stats (balances can be hidden), its recent transactions opening the
 * explorer, sending SOL to an address or a contact (signed here, or through a wallet app with
 * Solana Pay), the devnet/testnet airdrop, a swap form with quote then swap, the market scan, the
 * installed wallet apps and the Google recovery card with its backup and restore dialogs. It only
 * shows state and reports taps; the view model does the work.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.SolanaWalletBackup
import com.example.network.ExternalSolanaWalletApp
import com.example.network.JupiterSwapQuote
import com.example.network.SolanaCluster
import com.example.network.SolanaKnownMints
import com.example.network.SolanaMarketToken
import com.example.network.SolanaPortfolioSnapshot
import com.example.network.SolanaTxSignature
import com.example.security.SolanaContact
import com.example.security.SolanaWalletSummary
import com.example.ui.components.CitadelGlassCard
import com.example.ui.components.CitadelWindowPanel
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber
import com.example.ui.theme.SteelMuted
import java.util.Locale

/** The swap form's tokens: the known mints with their symbols and decimals. */
private val swapTokens = SolanaKnownMints.mintSymbols.map { (mint, meta) -> SwapTokenSpec(meta.first.first, mint, meta.second) }

/**
 * Draws the wallet screen from the passed state. Local state is UI only: whether balances are
 * hidden, which wallet is being renamed, and whether the backup or restore dialog is open. Every
 * action goes out through a callback.
 */
@Composable
fun SolanaScreen(
    userEmail: String,
    wallets: List<SolanaWalletSummary>,
    activeAddress: String?,
    contacts: List<SolanaContact>,
    cluster: SolanaCluster,
    customRpc: String,
    portfolio: SolanaPortfolioSnapshot?,
    isBusy: Boolean,
    quote: JupiterSwapQuote?,
    market: List<SolanaMarketToken>,
    externalWallets: List<ExternalSolanaWalletApp>,
    cloudBackups: List<SolanaWalletBackup>,
    isBackupBusy: Boolean,
    onSelectCluster: (SolanaCluster) -> Unit,
    onCustomRpcChange: (String) -> Unit,
    onRefresh: () -> Unit,
    onCreateWallet: (label: String) -> Unit,
    onImportWallet: (secret: String, label: String) -> Unit,
    onSelectWallet: (String) -> Unit,
    onRenameWallet: (address: String, label: String) -> Unit,
    onRemoveWallet: (String) -> Unit,
    onAirdrop: () -> Unit,
    onSend: (recipient: String, amountSol: String) -> Unit,
    onSolanaPay: (recipient: String, amountSol: String) -> Unit,
    onAddContact: (name: String, address: String) -> Unit,
    onRemoveContact: (String) -> Unit,
    onQuote: (inputMint: String, outputMint: String, amount: String, inDecimals: Int, outDecimals: Int) -> Unit,
    onSwap: () -> Unit,
    onScanMarket: (String) -> Unit,
    onConnectWallet: (ExternalSolanaWalletApp) -> Unit,
    onBackup: (passphrase: String, onDone: () -> Unit) -> Unit,
    onRestore: (SolanaWalletBackup, passphrase: String, onDone: () -> Unit) -> Unit,
    onDeleteBackup: (SolanaWalletBackup) -> Unit,
) {
    // Read during composition so that the explorer tap action built for each transaction row can
    // use it.
    val context = LocalContext.current
    // The hide-balances choice survives configuration changes; the dialog flags below use plain
    // remember.
    var hideBalances by rememberSaveable { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<SolanaWalletSummary?>(null) }
    var showBackup by remember { mutableStateOf(false) }
    var restoring by remember { mutableStateOf<SolanaWalletBackup?>(null) }
    // The active wallet is the vault entry whose address matches activeAddress. It is null when
    // nothing is selected or the address is not in the list, and then the wallet-specific items
    // are left out.
    val active = wallets.firstOrNull { it.address == activeAddress }
    // The portfolio is shown only if it belongs to the active wallet on the selected cluster.
    // After switching either one, the old snapshot is not shown as the new one's; the balance
    // reads Loading… or Not loaded instead.
    val shown = portfolio?.takeIf { it.address == activeAddress && it.cluster == cluster }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("solana_list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.solana_title), style = MaterialTheme.typography.headlineSmall, color = NordicCyan)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per cluster. The selected chip follows the cluster parameter, and a
                    // tap only reports the choice.
                    SolanaCluster.entries.forEach { c ->
                        FilterChip(
                            selected = c == cluster,
                            onClick = { onSelectCluster(c) },
                            label = { Text(c.label) },
                            modifier = Modifier.testTag("sol_cluster_${c.name}"),
                        )
                    }
                }
                // The caller controls the RPC field: every keystroke goes to onCustomRpcChange,
                // and the field shows whatever customRpc comes back.
                OutlinedTextField(
                    value = customRpc,
                    onValueChange = onCustomRpcChange,
                    label = { Text("Custom RPC (https)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("sol_custom_rpc"),
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onRefresh, enabled = !isBusy, modifier = Modifier.testTag("sol_refresh")) { Text("Refresh") }
                    Text("Hide balances", Modifier.weight(1f), color = SteelMuted)
                    Switch(checked = hideBalances, onCheckedChange = { hideBalances = it }, modifier = Modifier.testTag("sol_hide_balances"))
                }
            }
        }
        // The wallets panel hands a wallet to rename up to renaming, which opens the rename dialog
        // at the bottom.
        item { WalletsPanel(wallets, activeAddress, onCreateWallet, onImportWallet, onSelectWallet, { renaming = it }, onRemoveWallet) }
        if (active != null) {
            item {
                CitadelWindowPanel(title = active.label, accent = NordicCyan) {
                    Text(active.address, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("sol_active_address"))
                    Text(
                        when {
                            // With no matching snapshot, the balance shows Loading… while busy and
                            // Not loaded otherwise. Hidden balances show dots. Otherwise the
                            // balance is printed with six decimals in US format, so 1.5 gives
                            // "1.500000 SOL".
                            shown == null -> if (isBusy) "Loading…" else "Not loaded"
                            hideBalances -> "•••• SOL"
                            else -> String.format(Locale.US, "%.6f SOL", shown.solBalance)
                        },
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.testTag("sol_balance"),
                    )
                    // The USD estimate, for example 12.345 shown as "≈ $12.35", hides with the
                    // balances. Network stats show regardless, and a null TPS prints "TPS n/a".
                    shown?.let { p ->
                        if (!hideBalances) Text(String.format(Locale.US, "≈ $%.2f", p.totalUsdEstimate), color = EmeraldSignal)
                        val stats = p.networkStats
                        Text(
                            "${p.cluster.label} · epoch ${stats.epoch} · slot ${stats.currentSlot} · ${stats.tps?.let { "$it TPS" } ?: "TPS n/a"} · ${stats.rpcLatencyMs} ms",
                            color = SteelMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Airdrop is offered on every cluster except MAINNET and is disabled while
                    // busy.
                    if (cluster != SolanaCluster.MAINNET) {
                        OutlinedButton(onClick = onAirdrop, enabled = !isBusy, modifier = Modifier.testTag("sol_airdrop")) { Text("Airdrop 1 SOL") }
                    }
                }
            }
            // Token cards come only from the matching snapshot. Keys get a "token_" prefix, as
            // transactions get "tx_" and market rows "market_". All of these share one lazy list,
            // whose keys must be unique.
            items(shown?.splTokens.orEmpty(), key = { "token_${it.mint}" }) { asset ->
                CitadelGlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("sol_token_${asset.symbol}")) {
                    AssetCardContent(asset, hideBalances)
                }
            }
            item { SendPanel(contacts, isBusy, onSend, onSolanaPay, onAddContact, onRemoveContact) }
            item { Text("Recent transactions", Modifier.padding(horizontal = 16.dp), color = NordicCyan) }
            // The transactions come from the matching snapshot. Each row gets its explorer action,
            // built from the cluster, the transaction, this item scope and the context.
            items(shown?.recentTxs.orEmpty(), key = { "tx_${it.signature}" }) { tx ->
                TxRow(tx, hideBalances, ExplorerClickAction(cluster, tx, this, context))
            }
        }
        // The swap form shows even with no active wallet. In that case canSwap keeps its Swap
        // button disabled, while getting a quote is still possible.
        item { SwapPanel(quote, isBusy, canSwap = active != null, onQuote, onSwap) }
        item { MarketPanel(onScanMarket) }
        items(market, key = { "market_${it.mint}" }) { token ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("sol_market_${token.symbol}")) {
                Column(Modifier.weight(1f)) {
                    Text("${token.symbol} · ${token.name}", style = MaterialTheme.typography.titleSmall)
                    // Liquidity and volume are rounded to whole dollars with US grouping, so
                    // 1234567.8 becomes "$1,234,568".
                    Text(
                        String.format(Locale.US, "%s · liquidity $%,.0f · 24h volume $%,.0f", token.dexId, token.liquidityUsd, token.volume24hUsd),
                        color = SteelMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The price keeps six significant digits: 152.3 prints "$152.300", and
                    // 0.00001234 prints "$1.23400e-05", because Java's %g switches to scientific
                    // notation below 10^-4.
                    Text(String.format(Locale.US, "$%.6g", token.priceUsd), color = NordicCyan)
                    // The sign is always printed, so 3.456 shows as "+3.46%". Zero or more is
                    // green, and anything below is red.
                    Text(
                        String.format(Locale.US, "%+.2f%%", token.change24hPct),
                        color = if (token.change24hPct >= 0) EmeraldSignal else CrimsonAlert,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        item {
            CitadelWindowPanel(title = "Wallet apps", accent = RuneAmber) {
                // Every listed wallet app gets a Connect button, installed or not; the caller
                // decides what connecting does.
                externalWallets.forEach { wallet ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(wallet.name)
                            Text(
                                if (wallet.isInstalled) "Installed · ${wallet.packageName}" else "Not installed",
                                color = if (wallet.isInstalled) EmeraldSignal else SteelMuted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        TextButton(onClick = { onConnectWallet(wallet) }, modifier = Modifier.testTag("sol_connect_${wallet.id}")) { Text("Connect") }
                    }
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The recovery card only requests dialogs. Backing up sets showBackup, and
                // restoring picks the backup to restore. Deleting goes straight to onDeleteBackup
                // with no dialog here.
                SolanaGoogleRecoveryCard(
                    userEmail = userEmail,
                    activeAddress = activeAddress,
                    localAddresses = wallets.map { it.address }.toSet(),
                    cloudBackups = cloudBackups,
                    isBusy = isBackupBusy,
                    onRequestBackupActiveWallet = { showBackup = true },
                    onRequestRestoreBackup = { restoring = it },
                    onRequestDeleteBackup = onDeleteBackup,
                )
            }
        }
    }

    // The backup dialog needs an active wallet. If the active wallet goes away, the dialog
    // disappears while showBackup stays true, and it returns once a wallet is active again.
    // Confirming does not close it; it closes only when the caller runs the onDone passed along
    // with the passphrase.
    if (showBackup && active != null) {
        SolanaGoogleBackupDialog(
            walletLabel = active.label,
            walletAddress = active.address,
            userEmail = userEmail,
            isBusy = isBackupBusy,
            onDismiss = { showBackup = false },
            onConfirmBackup = { onBackup(it) { showBackup = false } },
        )
    }
    // Restore works the same way: the dialog stays open until the caller runs onDone or the user
    // dismisses it.
    restoring?.let { backup ->
        SolanaGoogleRestoreDialog(
            backup = backup,
            isBusy = isBackupBusy,
            onDismiss = { restoring = null },
            onConfirmRestore = { onRestore(backup, it) { restoring = null } },
        )
    }
    // The rename field's text is remembered per wallet, so opening the dialog for another wallet
    // starts from that wallet's label. Confirm reports the new label and closes at once, and no
    // blank-label check is made here.
    renaming?.let { wallet ->
        var label by remember(wallet) { mutableStateOf(wallet.label) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Rename wallet") },
            text = {
                OutlinedTextField(label, { label = it }, singleLine = true, modifier = Modifier.testTag("sol_rename_input"))
            },
            confirmButton = {
                TextButton(onClick = { onRenameWallet(wallet.address, label); renaming = null }, modifier = Modifier.testTag("sol_rename_confirm")) {
                    Text("Rename")
                }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Cancel") } },
        )
    }
}

/** The vault's wallets with their actions, and creating or importing one. */
@Composable
private fun WalletsPanel(
    wallets: List<SolanaWalletSummary>,
    activeAddress: String?,
    onCreate: (String) -> Unit,
    onImport: (String, String) -> Unit,
    onSelect: (String) -> Unit,
    onRename: (SolanaWalletSummary) -> Unit,
    onRemove: (String) -> Unit,
) {
    // Create and import share the label. It survives configuration changes and is cleared after
    // either action.
    var label by rememberSaveable { mutableStateOf("") }
    // The secret uses plain remember, so unlike the label it is not written to saved instance
    // state. It is masked on screen and cleared after import.
    var secret by remember { mutableStateOf("") }
    CitadelWindowPanel(title = "Wallets", accent = NordicCyan) {
        if (wallets.isEmpty()) Text("No wallet on this device yet.", color = SteelMuted)
        // The active wallet has no Use button. Rename and Remove show for every wallet, and Remove
        // fires with no confirmation here.
        wallets.forEach { wallet ->
            val isActive = wallet.address == activeAddress
            Column(Modifier.testTag("sol_wallet_${wallet.address}")) {
                Text(wallet.label + if (isActive) " · Active" else "", color = if (isActive) EmeraldSignal else NordicCyan)
                Text(wallet.address, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                Row {
                    if (!isActive) TextButton(onClick = { onSelect(wallet.address) }, modifier = Modifier.testTag("sol_wallet_use_${wallet.address}")) { Text("Use") }
                    TextButton(onClick = { onRename(wallet) }, modifier = Modifier.testTag("sol_wallet_rename_${wallet.address}")) { Text("Rename") }
                    TextButton(onClick = { onRemove(wallet.address) }, modifier = Modifier.testTag("sol_wallet_remove_${wallet.address}")) { Text("Remove") }
                }
            }
        }
        OutlinedTextField(label, { label = it }, label = { Text("Wallet label") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("sol_wallet_label"))
        // A blank label falls back to "Valhalla Treasury", while import below uses "Imported
        // Solana". The field clears after the call.
        Button(onClick = { onCreate(label.ifBlank { "Valhalla Treasury" }); label = "" }, modifier = Modifier.testTag("sol_create_wallet")) {
            Text(stringResource(R.string.solana_create_wallet))
        }
        OutlinedTextField(
            value = secret,
            onValueChange = { secret = it },
            label = { Text("Secret key (Base58 or byte array)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().testTag("sol_import_secret"),
        )
        // Import is enabled only for a non-blank secret. The secret is passed as typed, and both
        // fields clear right after the call.
        OutlinedButton(
            onClick = { onImport(secret, label.ifBlank { "Imported Solana" }); secret = ""; label = "" },
            enabled = secret.isNotBlank(),
            modifier = Modifier.testTag("sol_import_wallet"),
        ) { Text("Import wallet") }
    }
}

/** Sending SOL to an address or a saved contact, and saving contacts. */
@Composable
private fun SendPanel(
    contacts: List<SolanaContact>,
    isBusy: Boolean,
    onSend: (String, String) -> Unit,
    onSolanaPay: (String, String) -> Unit,
    onAddContact: (String, String) -> Unit,
    onRemoveContact: (String) -> Unit,
) {
    // Recipient and amount are raw text passed on as typed; parsing and validation are left to the
    // caller.
    var recipient by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var contactName by rememberSaveable { mutableStateOf("") }
    CitadelWindowPanel(title = "Send SOL", accent = RuneAmber) {
        OutlinedTextField(recipient, { recipient = it }, label = { Text("Recipient address") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("sol_send_to"))
        OutlinedTextField(amount, { amount = it }, label = { Text("Amount (SOL)") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("sol_send_amount"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only Send is disabled while busy. Solana Pay takes the same two fields and stays
            // enabled.
            Button(onClick = { onSend(recipient, amount) }, enabled = !isBusy, modifier = Modifier.testTag("sol_send")) { Text(stringResource(R.string.solana_send)) }
            OutlinedButton(onClick = { onSolanaPay(recipient, amount) }, modifier = Modifier.testTag("sol_pay")) { Text("Solana Pay") }
        }
        contacts.forEach { contact ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each contact shows as its name plus the first and last six characters of the
                // address. Tapping the text copies the full address into the recipient field.
                Text(
                    "${contact.name} · ${contact.address.take(6)}…${contact.address.takeLast(6)}",
                    Modifier.weight(1f).clickable { recipient = contact.address }.testTag("sol_contact_${contact.name}"),
                )
                TextButton(onClick = { onRemoveContact(contact.address) }) { Text("Remove") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(contactName, { contactName = it }, label = { Text("Contact name") }, singleLine = true, modifier = Modifier.weight(1f).testTag("sol_contact_name"))
            // Saving a contact pairs the typed name with whatever is in the recipient field, then
            // clears only the name.
            TextButton(onClick = { onAddContact(contactName, recipient); contactName = "" }, modifier = Modifier.testTag("sol_contact_save")) { Text("Save contact") }
        }
    }
}

/** One recent transaction; a tap opens it in the explorer. */
@Composable
private fun TxRow(tx: SolanaTxSignature, hideBalances: Boolean, onClick: () -> Unit) {
    // Clickable comes before padding in the chain, so the touch area includes the padding and
    // spans the whole row.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp).testTag("sol_tx_${tx.signature}")) {
        Column(Modifier.weight(1f)) {
            // A failed transaction shows its action label in red.
            Text(tx.actionLabel, color = if (tx.hasError) CrimsonAlert else NordicCyan)
            Text(
                "${tx.signature.take(8)}…${tx.signature.takeLast(8)} · slot ${tx.slot} · ${tx.confirmationStatus}",
                color = SteelMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The SOL change shows only when the transaction has one and balances are visible. It is
        // signed with six decimals: -0.005 prints "-0.005000 SOL" in amber, and gains print in
        // green.
        tx.solDelta?.takeUnless { hideBalances }?.let { delta ->
            Text(String.format(Locale.US, "%+.6f SOL", delta), color = if (delta >= 0) EmeraldSignal else RuneAmber)
        }
    }
}

/** The swap form: tokens, amount, quote, then swap from the active wallet. */
@Composable
private fun SwapPanel(
    quote: JupiterSwapQuote?,
    isBusy: Boolean,
    canSwap: Boolean,
    onQuote: (String, String, String, Int, Int) -> Unit,
    onSwap: () -> Unit,
) {
    // From and to start as wrapped SOL and USDC and survive configuration changes.
    var from by rememberSaveable { mutableStateOf(SolanaKnownMints.WSOL_MINT) }
    var to by rememberSaveable { mutableStateOf(SolanaKnownMints.USDC_MINT) }
    var amount by rememberSaveable { mutableStateOf("") }
    // first throws when no token matches, so both defaults must be among the known mints; the
    // chips can only pick from those mints.
    val input = swapTokens.first { it.mint == from }
    val output = swapTokens.first { it.mint == to }
    CitadelWindowPanel(title = "Swap", accent = NordicCyan) {
        // The From and To rows share one loop, and the side's text decides which of the two states
        // a chip writes, giving tags such as sol_swap_from_SOL.
        listOf("From" to input, "To" to output).forEach { (side, selected) ->
            Text(side, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                swapTokens.forEach { token ->
                    FilterChip(
                        selected = token == selected,
                        onClick = { if (side == "From") from = token.mint else to = token.mint },
                        label = { Text(token.symbol) },
                        modifier = Modifier.testTag("sol_swap_${side.lowercase()}_${token.symbol}"),
                    )
                }
            }
        }
        // The amount label follows the symbol of the from token.
        OutlinedTextField(amount, { amount = it }, label = { Text("Amount (${input.symbol})") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("sol_swap_amount"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Quote sends both mints, the amount text as typed and both tokens' decimals, so the
            // caller can convert between display and base units.
            OutlinedButton(onClick = { onQuote(input.mint, output.mint, amount, input.decimals, output.decimals) }, modifier = Modifier.testTag("sol_swap_quote")) {
                Text("Get quote")
            }
            // Swap needs a quote, an active wallet and no work in progress. Changing the tokens or
            // the amount here does not clear quote, so the button stays tied to whatever quote the
            // caller last supplied.
            Button(onClick = onSwap, enabled = quote != null && canSwap && !isBusy, modifier = Modifier.testTag("sol_swap_execute")) { Text("Swap") }
        }
        // Each mint maps to its known symbol, or else to its first four characters. Price impact
        // is multiplied by 100 before printing, so 0.0012 shows as "impact 0.1200%".
        quote?.let { q ->
            val symbol = { mint: String -> swapTokens.firstOrNull { it.mint == mint }?.symbol ?: mint.take(4) }
            Text(
                String.format(Locale.US, "%s %s → %.6f %s · impact %.4f%% · %s", q.inUiAmount, symbol(q.inputMint), q.outUiAmount, symbol(q.outputMint), q.priceImpactPct * 100, q.routeSummary),
                modifier = Modifier.testTag("sol_quote_result"),
            )
        }
    }
}

/** The market scan's query. */
@Composable
private fun MarketPanel(onScan: (String) -> Unit) {
    // The query starts as SOL, survives configuration changes, and goes out as typed when Scan is
    // tapped.
    var query by rememberSaveable { mutableStateOf("SOL") }
    CitadelWindowPanel(title = "Market", accent = RuneAmber) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, label = { Text("Token or mint") }, singleLine = true, modifier = Modifier.weight(1f).testTag("sol_market_query"))
            TextButton(onClick = { onScan(query) }, modifier = Modifier.testTag("sol_market_scan")) { Text("Scan") }
        }
    }
}
