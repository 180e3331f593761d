/*
 * Renders the Google-account backup and restore screens for Solana wallets as three Compose
 * pieces: a recovery card listing cloud backups, a backup dialog that collects and confirms a
 * passphrase, and a restore dialog that collects one passphrase. None of them does storage or
 * encryption itself. Each passes the chosen backup, or the trimmed passphrase, to a callback
 * supplied by the caller. The caller also owns the isBusy flag, which disables every button while
 * work is running. The card matches cloudBackups against localAddresses by address, and that match
 * decides its colors, badges and button labels.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.SolanaWalletBackup
import com.example.ui.components.CitadelGlassCard
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.GlassFrostElevated
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.RuneAmber

/**
 * Builds a status card from its parameters alone and keeps no state, so every color and label is
 * recomputed on each recomposition. All three callbacks fire only from buttons that are disabled
 * while isBusy is true.
 */
@Composable
fun SolanaGoogleRecoveryCard(
    userEmail: String,
    activeAddress: String?,
    localAddresses: Set<String>,
    cloudBackups: List<SolanaWalletBackup>,
    isBusy: Boolean,
    onRequestBackupActiveWallet: () -> Unit,
    onRequestRestoreBackup: (SolanaWalletBackup) -> Unit,
    onRequestDeleteBackup: (SolanaWalletBackup) -> Unit
) {
    // True only when there is an active wallet and some cloud backup has exactly that address. A
    // null activeAddress gives false even when backups exist, so the header shows the shield icon
    // and the main button keeps its first-time wording.
    val activeBackedUp = activeAddress != null && cloudBackups.any { it.address == activeAddress }
    // Counts the backups whose address is not among this device's wallets. Duplicate backups of
    // one missing address each add one.
    val unresolvedAcrossOtherDevices = cloudBackups.count { it.address !in localAddresses }
    val recoveryShape = RoundedCornerShape(18.dp)
    // Order matters here, because backups not present locally outrank the sync state. If the
    // active wallet is backed up and one other backup is missing locally, the count is 1 and the
    // frame is amber, not emerald. With a count of 0 and the active wallet backed up, the frame is
    // emerald. Otherwise it is cyan.
    val frameColor = when {
        unresolvedAcrossOtherDevices > 0 -> RuneAmber.copy(alpha = 0.60f)
        activeBackedUp -> EmeraldSignal.copy(alpha = 0.55f)
        else -> NordicCyan.copy(alpha = 0.45f)
    }
    CitadelGlassCard(shape = recoveryShape, color = frameColor) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title block the leftover width, so the badge on the right
                // keeps its size and the email line is shortened with an ellipsis instead.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
                    Icon(
                        imageVector = if (activeBackedUp) Icons.Rounded.CloudDone else Icons.Rounded.Shield,
                        contentDescription = null,
                        tint = if (activeBackedUp) EmeraldSignal else NordicCyan,
                        modifier = Modifier.size(20.dp)
                    )
                    Column {
                        Text(
                            "GOOGLE ACCOUNT RECOVERY VAULT",
                            style = MaterialTheme.typography.labelMedium,
                            color = if (activeBackedUp) EmeraldSignal else NordicCyan
                        )
                        // A blank or whitespace-only email falls back to the generic account
                        // wording. One line with an ellipsis keeps a long email from making the
                        // header taller.
                        Text(
                            if (userEmail.isNotBlank()) "Connected to $userEmail · Zero-knowledge AES-256" else "Connected to your Google account · Zero-knowledge AES-256",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The badge reads SYNCED only when the active wallet's address has a cloud backup.
                // With no active wallet it always reads SELF-CUSTODY.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (activeBackedUp) EmeraldSignal.copy(alpha = 0.16f) else RuneAmber.copy(alpha = 0.16f)
                ) {
                    Text(
                        text = if (activeBackedUp) "SYNCED" else "SELF-CUSTODY",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (activeBackedUp) EmeraldSignal else RuneAmber
                    )
                }
            }
            Text(
                "Your Solana private key stays in your sole custody (hardware Keystore). Encrypting a recovery backup to your Google account lets you sign back in and restore your exact wallet on any Android device.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // One-click backup of the active wallet
            if (activeAddress != null) {
                // Shown only when there is an active wallet. The callback carries no address, so
                // which wallet gets backed up is decided outside this card.
                Button(
                    onClick = onRequestBackupActiveWallet,
                    modifier = Modifier.fillMaxWidth().testTag("sol_google_backup_btn"),
                    enabled = !isBusy,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (activeBackedUp) EmeraldSignal else NordicCyan,
                        contentColor = ObsidianVoid
                    )
                ) {
                    // While busy, a spinner takes the icon's place. Because enabled is also false,
                    // a second backup cannot start during the first.
                    if (isBusy) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = ObsidianVoid)
                        Spacer(Modifier.width(8.dp))
                    } else {
                        Icon(if (activeBackedUp) Icons.Rounded.CloudDone else Icons.Rounded.CloudUpload, contentDescription = null, modifier = Modifier.size(17.dp))
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        text = if (activeBackedUp) "Update Encrypted Google Backup" else "Backup Key to Google Account",
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }

            // Discovered / Restorable Google-Linked Wallets List
            if (cloudBackups.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "RECOVERABLE GOOGLE-LINKED WALLETS (${cloudBackups.size})",
                        style = MaterialTheme.typography.labelSmall,
                        color = RuneAmber
                    )
                    // One row per backup, in list order. deviceHasIt sets that row's border color
                    // and alpha, its status text, and the Restore or Re-Sync label.
                    cloudBackups.forEach { backup ->
                        val deviceHasIt = backup.address in localAddresses
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(ObsidianVoid.copy(alpha = 0.65f))
                                .border(1.dp, (if (deviceHasIt) EmeraldSignal else RuneAmber).copy(alpha = if (deviceHasIt) 0.35f else 0.45f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weighted column takes the spare width, so the action buttons
                            // stay fully visible and a long label is cut with an ellipsis.
                            Column(Modifier.weight(1f)) {
                                // A blank label falls back to a fixed placeholder name.
                                Text(
                                    text = backup.label.ifBlank { "Valhalla Treasury" },
                                    style = MaterialTheme.typography.titleSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Shortens the address to its first and last six characters around
                                // an ellipsis; a 44-character address shows 12 of them. take and
                                // takeLast return the whole string when it is shorter than six, so
                                // such an address appears in full on both sides.
                                Text(
                                    text = "${backup.address.take(6)}…${backup.address.takeLast(6)} · ${if (deviceHasIt) "Sealed on device" else "Ready to restore"}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (deviceHasIt) EmeraldSignal else RuneAmber
                                )
                            }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Restore is offered even for wallets already on the device, where
                                // it is labeled Re-Sync. The whole backup object goes to the
                                // caller. The test tag uses only the first six address characters,
                                // so two backups sharing that prefix get the same tag.
                                OutlinedButton(
                                    onClick = { onRequestRestoreBackup(backup) },
                                    enabled = !isBusy,
                                    shape = RoundedCornerShape(10.dp),
                                    modifier = Modifier.testTag("sol_google_restore_${backup.address.take(6)}")
                                ) {
                                    Icon(Icons.Rounded.CloudDownload, contentDescription = null, modifier = Modifier.size(15.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text(if (deviceHasIt) "Re-Sync" else "Restore", style = MaterialTheme.typography.labelSmall)
                                }
                                // Delete passes the backup straight to the caller, with no
                                // confirmation step in this card. minimumInteractiveComponentSize
                                // keeps the touch target at the Material minimum despite the 17dp
                                // icon.
                                IconButton(
                                    onClick = { onRequestDeleteBackup(backup) },
                                    enabled = !isBusy,
                                    modifier = Modifier.minimumInteractiveComponentSize()
                                ) {
                                    Icon(Icons.Rounded.Delete, contentDescription = "Unlink & Delete Google Backup", tint = CrimsonAlert, modifier = Modifier.size(17.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collects a new recovery passphrase twice and calls onConfirmBackup only when both trimmed
 * entries match and are at least six characters long. walletLabel, walletAddress and userEmail
 * appear only in the explanatory text.
 */
@Composable
fun SolanaGoogleBackupDialog(
    walletLabel: String,
    walletAddress: String,
    userEmail: String,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onConfirmBackup: (recoveryPassphrase: String) -> Unit
) {
    // Field and error state is remembered for as long as the dialog stays in composition, so it
    // resets when the caller removes the dialog and shows it again.
    var passphrase by remember { mutableStateOf("") }
    var confirmPassphrase by remember { mutableStateOf("") }
    // A single visibility flag drives both fields, so revealing the passphrase also reveals the
    // confirmation.
    var passphraseVisible by remember { mutableStateOf(false) }
    // Null means no message is shown. An edit to either field clears it, so a stale error never
    // sits beside changed input.
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Outside taps and back presses are ignored while busy, so the dialog cannot close
    // mid-operation. The Cancel button is disabled in the same case.
    AlertDialog(
        containerColor = GlassFrostElevated,
        onDismissRequest = { if (!isBusy) onDismiss() },
        title = { Text("Backup Key to Google Account", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank email falls back to generic wording. The address is shortened the same
                // way as in the recovery card.
                Text(
                    "Wallet \"$walletLabel\" (${walletAddress.take(6)}…${walletAddress.takeLast(6)}) will be encrypted on-device (PBKDF2-SHA256 + AES-256-GCM) and linked to ${userEmail.ifBlank { "your Google account" }}. Only you can decrypt it with this passphrase.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it; errorMsg = null },
                    label = { Text("Recovery Passphrase") },
                    modifier = Modifier.fillMaxWidth().testTag("sol_backup_passphrase_input"),
                    trailingIcon = {
                        IconButton(onClick = { passphraseVisible = !passphraseVisible }) {
                            Icon(
                                if (passphraseVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                contentDescription = "Toggle passphrase visibility"
                            )
                        }
                    },
                    visualTransformation = if (passphraseVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = confirmPassphrase,
                    onValueChange = { confirmPassphrase = it; errorMsg = null },
                    label = { Text("Confirm Passphrase") },
                    modifier = Modifier.fillMaxWidth().testTag("sol_backup_confirm_input"),
                    visualTransformation = if (passphraseVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true
                )
                errorMsg?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = CrimsonAlert)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val clean = passphrase.trim()
                    when {
                        // Length is checked on the trimmed text. For example, "  abc123 " trims to
                        // 6 characters and passes, while five letters padded with spaces fail.
                        clean.length < 6 -> errorMsg = "Recovery passphrase must be at least 6 characters."
                        // Both sides are trimmed before comparing, so trailing spaces in only one
                        // field still match. The trimmed value, not the raw input, reaches
                        // onConfirmBackup.
                        clean != confirmPassphrase.trim() -> errorMsg = "Passphrases do not match."
                        else -> onConfirmBackup(clean)
                    }
                },
                enabled = !isBusy,
                modifier = Modifier.testTag("sol_backup_confirm_btn"),
                colors = ButtonDefaults.buttonColors(containerColor = NordicCyan, contentColor = ObsidianVoid)
            ) {
                // The spinner is added beside the label rather than replacing it. The button is
                // disabled meanwhile, so repeated taps cannot send the passphrase twice.
                if (isBusy) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = ObsidianVoid)
                    Spacer(Modifier.width(6.dp))
                }
                Text("Encrypt & Sync")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isBusy) { Text("Cancel") }
        }
    )
}

/**
 * Asks once for the passphrase of an existing backup, with no confirmation field. Apart from the
 * six-character minimum, nothing here checks the passphrase. errorMsg is local state, so the
 * caller cannot report a wrong passphrase through it.
 */
@Composable
fun SolanaGoogleRestoreDialog(
    backup: SolanaWalletBackup,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onConfirmRestore: (recoveryPassphrase: String) -> Unit
) {
    // Remembered state resets each time the dialog enters composition, so a reopened dialog starts
    // empty and hidden.
    var passphrase by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        containerColor = GlassFrostElevated,
        onDismissRequest = { if (!isBusy) onDismiss() },
        title = { Text("Restore Wallet from Google", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Unlike the card, this text has no placeholder for a blank backup.label; it shows
                // empty quotes.
                Text(
                    "Enter the Recovery Passphrase for \"${backup.label}\" (${backup.address.take(6)}…${backup.address.takeLast(6)}) to decrypt your Ed25519 key and seal it into this phone's Android Keystore.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it; errorMsg = null },
                    label = { Text("Recovery Passphrase") },
                    modifier = Modifier.fillMaxWidth().testTag("sol_restore_passphrase_input"),
                    trailingIcon = {
                        IconButton(onClick = { visible = !visible }) {
                            Icon(if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, contentDescription = "Toggle passphrase visibility")
                        }
                    },
                    visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true
                )
                errorMsg?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = CrimsonAlert)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val clean = passphrase.trim()
                    if (clean.length < 6) {
                        // Shown for blank or too-short input. Editing the field clears it.
                        errorMsg = "Enter your Recovery Passphrase (6+ characters)."
                    } else {
                        // Passes the trimmed passphrase, matching how the backup dialog trims
                        // before sending. Leading or trailing spaces typed in either dialog
                        // therefore make no difference.
                        onConfirmRestore(clean)
                    }
                },
                enabled = !isBusy,
                modifier = Modifier.testTag("sol_restore_confirm_btn"),
                colors = ButtonDefaults.buttonColors(containerColor = RuneAmber, contentColor = ObsidianVoid)
            ) {
                // The spinner sits beside the label while the disabled button waits for the caller
                // to clear isBusy.
                if (isBusy) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = ObsidianVoid)
                    Spacer(Modifier.width(6.dp))
                }
                Text("Decrypt & Restore")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isBusy) { Text("Cancel") }
        }
    )
}
