/*
 * Encrypts the wallet at the given address with the recovery passphrase through the view model's
 * wallet vault, returning the vault's Result as is.
 */
package com.example.ui

import com.example.security.EncryptedSolanaCloudBackup
import kotlinx.coroutines.CoroutineScope

class EncryptedWalletBackup(
    private val viewModel: ValhallaViewModel,
    private val address: String,
    private val recoveryPassphrase: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<EncryptedSolanaCloudBackup> {
        return viewModel.solanaWalletVault.encryptWalletForGoogleBackup(
            address,
            recoveryPassphrase
        )
    }
}
