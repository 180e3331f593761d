/*
 * The wallet's cloud backup: it opens only with its own passphrase and for its own address, and
 * gives back the seed that derives that address.
 */
package com.example.security

import com.example.crypto.Ed25519Solana
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolanaWalletVaultTest {

    @Test
    fun backupOpensOnlyWithItsPassphraseAndAddress() {
        // The seed is a fixed 32-byte pattern (3, 8, 13, 18, ...), so every run derives the same
        // address and backup input.
        val seed = ByteArray(32) { (it * 5 + 3).toByte() }
        val address = Ed25519Solana.encodeBase58(Ed25519Solana.derivePublicKey(seed))
        // getOrThrow fails the test at once if encryption returns a failure, so every later check
        // has a real backup to open.
        val backup = SolanaWalletVault.encryptSeedBytesForGoogleBackup(seed, address, "Main", "river stone 42")
            .getOrThrow()

        // Each call reuses the same ciphertext, salt, IV and iteration count, so only the address
        // and passphrase differ between the checks below.
        fun open(expectedAddress: String, passphrase: String) = SolanaWalletVault.decryptSeedBytesFromGoogleBackup(
            expectedAddress,
            backup.encryptedSeedB64,
            backup.saltB64,
            backup.ivB64,
            backup.kdfIterations,
            passphrase,
        )

        // The passphrase is padded with spaces here, and the test still expects the exact seed
        // back.
        assertArrayEquals(seed, open(address, " river stone 42 ").getOrThrow())
        // A one-character change must give a failed Result, not a wrong seed.
        assertTrue(open(address, "river stone 43").isFailure)
        val otherAddress = Ed25519Solana.encodeBase58(Ed25519Solana.derivePublicKey(ByteArray(32) { 1 }))
        // The right passphrase with an address derived from a seed of all 1 bytes must also fail.
        assertTrue(open(otherAddress, "river stone 42").isFailure)
    }
}
