/*
 * Passes every field of a stored wallet backup, with the user's recovery passphrase, to the wallet
 * vault for restoring.
 */
package com.example.ui

import com.example.data.SolanaWalletBackup
import com.example.security.SolanaWalletSummary

suspend fun ValhallaViewModel.restoreWalletFromBackup(backup: SolanaWalletBackup, recoveryPassphrase: String): Result<SolanaWalletSummary> {
    // The vault's Result goes back to the caller unchanged.
    return solanaWalletVault.restoreWalletFromGoogleBackup(
        expectedAddress = backup.address,
        label = backup.label,
        encryptedSeedB64 = backup.encryptedSeedB64,
        saltB64 = backup.saltB64,
        ivB64 = backup.ivB64,
        kdfIterations = backup.kdfIterations,
        recoveryPassphrase = recoveryPassphrase
    )
}
