/*
 * Keeps Solana wallet seeds in private shared preferences, each one encrypted with AES-GCM under a
 * single AndroidKeyStore master key, and publishes the wallet list, the active address and an
 * address book as state flows. Creating, importing and restoring a wallet all go through
 * storeSeed. It derives the address from the seed, writes the encrypted seed and label under that
 * address, marks the wallet active and refreshes the flows. Reads go through getSeed32, and each
 * caller here zeroes the plaintext it gets back. The companion object makes and opens passphrase
 * backups with a PBKDF2-derived AES-GCM key, and it binds the wallet address as authenticated
 * data. Private constants fix the preference file and key names, the keystore provider and alias,
 * and the cipher and key-derivation sizes.
 */
package com.example.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.example.crypto.Ed25519Solana
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "SolanaWalletVault"
private const val PREFS_NAME = "valhalla_solana_wallet_prefs"
private const val PREF_WALLET_PREFIX = "sol_seed_"
private const val PREF_ACTIVE_ADDRESS = "active_sol_address"
private const val ANDROID_KEYSTORE = "AndroidKeyStore"
/**
 * The tag length is given in bits, while the IV and salt sizes below are given in bytes.
 */
private const val GCM_TAG_BITS = 128
private const val IV_BYTES = 12
private const val CLOUD_SALT_BYTES = 16

class SolanaWalletVault(context: Context) {
    /**
     * All persistent state lives here under fixed key prefixes: sol_seed_ plus address, label_
     * plus address, contact_ plus address, and the single active_sol_address key. The flows below
     * are rebuilt from these entries.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val secureRandom = SecureRandom()

    /**
     * These flows change only in refreshWallets and refreshContacts, so every method below that
     * edits preferences calls one of those afterwards.
     */
    private val _wallets = MutableStateFlow<List<SolanaWalletSummary>>(emptyList())
    val wallets: StateFlow<List<SolanaWalletSummary>> = _wallets.asStateFlow()

    private val _activeAddress = MutableStateFlow<String?>(null)
    val activeAddress: StateFlow<String?> = _activeAddress.asStateFlow()

    private val _contacts = MutableStateFlow<List<SolanaContact>>(emptyList())
    val contacts: StateFlow<List<SolanaContact>> = _contacts.asStateFlow()

    /**
     * Loads stored wallets and contacts at once, so collectors see persisted data without first
     * calling a mutator.
     */
    init {
        refreshWallets()
        refreshContacts()
    }

    /**
     * Returns the 256-bit AES key stored under KEY_ALIAS and creates it on first use. Every stored
     * seed depends on this one key, so losing the alias makes all of them undecryptable.
     */
    private fun getOrCreateMasterKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)
        // The safe cast yields null when the alias is missing or holds a different kind of entry,
        // and either case falls through to generating a new key.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (entry != null) return entry.secretKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * Decrypts the locally stored seed and re-encrypts it with a key derived from the
     * recovery passphrase via PBKDF2, so the backup can only be opened with that passphrase.
     */
    fun encryptWalletForGoogleBackup(
        address: String,
        recoveryPassphrase: String
    ): Result<EncryptedSolanaCloudBackup> {
        return try {
            // getSeed32 returns null both when no entry exists and when decryption fails, so both
            // cases surface as this one error.
            val seed = getSeed32(address) ?: throw IllegalStateException("Private key not found in local Android Keystore.")
            val label = prefs.getString("label_$address", "Valhalla Treasury") ?: "Valhalla Treasury"

            val backup = try {
                // getOrThrow rethrows the inner failure into the outer catch, and the finally
                // block zeroes the seed whether encryption succeeded or failed.
                encryptSeedBytesForGoogleBackup(seed, address, label, recoveryPassphrase).getOrThrow()
            } finally {
                seed.fill(0) // Zero out raw secret bytes immediately
            }
            Result.success(backup)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Restores a Solana wallet seed from an encrypted cloud backup.
     * Requires the recovery passphrase to unlock, then stores the seed encrypted under the local keystore key.
     */
    fun restoreWalletFromGoogleBackup(
        expectedAddress: String,
        label: String,
        encryptedSeedB64: String,
        saltB64: String,
        ivB64: String,
        kdfIterations: Int,
        recoveryPassphrase: String
    ): Result<SolanaWalletSummary> {
        return try {
            // The decrypt step checks that the seed derives expectedAddress before returning it,
            // so storeSeed only ever receives a seed that matches the backup's address.
            val seedBytes = decryptSeedBytesFromGoogleBackup(
                expectedAddress = expectedAddress,
                encryptedSeedB64 = encryptedSeedB64,
                saltB64 = saltB64,
                ivB64 = ivB64,
                kdfIterations = kdfIterations,
                recoveryPassphrase = recoveryPassphrase
            ).getOrThrow()
            try {
                // Restoring makes the wallet active and overwrites any seed and label already
                // stored for the same address.
                val summary = storeSeed(seedBytes, label)
                Result.success(summary)
            } finally {
                // Zero out raw plaintext key material once it has been stored encrypted
                seedBytes.fill(0)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    fun createNewWallet(label: String = "Valhalla Treasury"): Result<SolanaWalletSummary> {
        return try {
            // The 32 random bytes are the seed itself; storeSeed derives the public key and
            // address from them.
            val seed32 = ByteArray(32)
            secureRandom.nextBytes(seed32)
            try {
                val summary = storeSeed(seed32, label)
                Result.success(summary)
            } finally {
                seed32.fill(0)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    fun importWallet(rawSecretInput: String, label: String = "Imported Solana"): Result<SolanaWalletSummary> {
        return try {
            val cleaned = rawSecretInput.trim()
            // A bracketed input is parsed as a comma-separated list of decimal bytes, and anything
            // else is handed to the Base58 decoder. Either path must end up with 32 or 64 bytes.
            val keyBytes = when {
                // JSON array format (e.g. [12,34,56...])
                cleaned.startsWith("[") && cleaned.endsWith("]") -> {
                    // For example, "[1, 2, 3]" splits into three tokens and is rejected by the
                    // size check. "[]" splits into one empty token, so it is rejected too.
                    val tokens = cleaned
                        .removePrefix("[")
                        .removeSuffix("]")
                        .split(",")
                        .map { it.trim() }
                    if (tokens.size != 32 && tokens.size != 64) {
                        throw IllegalArgumentException("JSON private key array must contain 32 or 64 bytes.")
                    }
                    val array = tokens.map {
                        // The two exception types differ, but the outer catch turns both into a
                        // failed Result.
                        val intVal = it.toIntOrNull() ?: throw IllegalStateException("Invalid integer token in private key array.")
                        if (intVal < 0 || intVal > 255) throw IllegalArgumentException("Private key byte value out of 0..255 range.")
                        intVal.toByte()
                    }
                    array.toByteArray()
                }
                else -> {
                    // Base58 standard Solana format
                    Ed25519Solana.decodeBase58(cleaned)
                }
            }
            // A 64-byte input is treated as seed followed by public key, the same layout
            // exportBase58Keypair produces, so only the first 32 bytes are kept.
            val seed32 = when (keyBytes.size) {
                32 -> keyBytes
                64 -> keyBytes.copyOfRange(0, 32)
                else -> throw IllegalStateException("Private key must decode to 32 bytes (seed) or 64 bytes (keypair).")
            }
            // When the input was 32 bytes, seed32 is the decoded array itself, so the fill clears
            // it. For 64 bytes, the fill clears the copied range.
            try {
                val summary = storeSeed(seed32, label)
                Result.success(summary)
            } finally {
                // Zero out raw seed bytes once they have been stored encrypted
                seed32.fill(0)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Shared by create, import and restore. The Base58 public key becomes the preference key, so
     * storing the same seed again replaces the earlier entry rather than adding a second one.
     */
    private fun storeSeed(seed32: ByteArray, label: String): SolanaWalletSummary {
        val publicKey32 = Ed25519Solana.derivePublicKey(seed32)
        val base58Address = Ed25519Solana.encodeBase58(publicKey32)

        // Encrypt the seed with the Android Keystore master key
        val masterKey = getOrCreateMasterKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore supplies a fresh random one for each encryption. It is
        // read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, masterKey)
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(seed32)

        // The stored layout is IV then ciphertext with its tag. For a 32-byte seed that is 12 + 32
        // + 16 = 60 bytes, or 80 Base64 characters. getSeed32 splits at byte 12 to undo this.
        val combined = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
        val encoded = Base64.encodeToString(combined, Base64.NO_WRAP)

        // Store encrypted seed and label to local storage
        val finalLabel = label.trim().ifEmpty { "Valhalla Treasury" }
        // One editor writes the seed, label and active pointer together. apply updates the
        // in-memory map immediately, so the refreshWallets call just after sees the new wallet.
        prefs.edit()
            .putString("$PREF_WALLET_PREFIX$base58Address", encoded)
            .putString("label_$base58Address", finalLabel)
            .putString(PREF_ACTIVE_ADDRESS, base58Address)
            .apply()

        refreshWallets()
        return SolanaWalletSummary(base58Address, finalLabel)
    }

    /**
     * Addresses with no stored seed are ignored, so the active pointer only ever names a stored
     * wallet.
     */
    fun selectActiveWallet(address: String) {
        if (prefs.contains("$PREF_WALLET_PREFIX$address")) {
            prefs.edit().putString(PREF_ACTIVE_ADDRESS, address).apply()
            refreshWallets()
        }
    }

    fun renameWallet(address: String, newLabel: String) {
        val trimmed = newLabel.trim()
        if (trimmed.isNotEmpty() && prefs.contains("$PREF_WALLET_PREFIX$address")) {
            prefs.edit().putString("label_$address", trimmed).apply()
            refreshWallets()
        }
    }

    fun getSeed32(address: String): ByteArray? {
        val encoded = prefs.getString("$PREF_WALLET_PREFIX$address", null) ?: return null
        return try {
            val combined = Base64.decode(encoded, Base64.NO_WRAP)
            // Anything 12 bytes or shorter cannot hold an IV plus ciphertext, so it reads as no
            // wallet.
            if (combined.size <= IV_BYTES) return null

            val iv = combined.copyOfRange(0, IV_BYTES)
            val ciphertext = combined.copyOfRange(IV_BYTES, combined.size)

            val masterKey = getOrCreateMasterKey()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length matches the layout storeSeed writes. A tag mismatch or any
            // other cipher error is caught below, logged, and returned as null.
            cipher.init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(GCM_TAG_BITS, iv))
            cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decrypt Solana seed for $address", e)
            null
        }
    }

    /**
     * Produces the 64-byte seed-plus-public-key form in Base58. importWallet accepts this form and
     * keeps only its first 32 bytes.
     */
    fun exportBase58Keypair(address: String): String? {
        val seed32 = getSeed32(address) ?: return null
        try {
            val publicKey32 = Ed25519Solana.derivePublicKey(seed32)
            val keypairBytes = seed32 + publicKey32
            return Ed25519Solana.encodeBase58(keypairBytes)
        } finally {
            seed32.fill(0)
        }
    }

    fun removeWallet(address: String) {
        prefs.edit()
            .remove("$PREF_WALLET_PREFIX$address")
            .remove("label_$address")
            .apply()
        
        // Update active pointer
        if (_activeAddress.value == address) {
            // The replacement comes from whatever order the preferences map yields, not from the
            // order of the published list. It is null when no seed keys remain, and
            // SharedPreferences treats putString with null as removing the key.
            val nextSeedKey = prefs.all.keys.firstOrNull { it.startsWith(PREF_WALLET_PREFIX) }
            val nextActive = nextSeedKey?.removePrefix(PREF_WALLET_PREFIX)
            prefs.edit().putString(PREF_ACTIVE_ADDRESS, nextActive).apply()
        }
        refreshWallets()
    }

    fun refreshWallets() {
        // The wallet set is defined only by sol_seed_ keys. A wallet whose label entry is missing
        // gets the default label.
        val keys = prefs.all.keys.filter { it.startsWith(PREF_WALLET_PREFIX) }
        val list = keys.map { key ->
            val addr = key.removePrefix(PREF_WALLET_PREFIX)
            val label = prefs.getString("label_$addr", "Valhalla Treasury") ?: "Valhalla Treasury"
            SolanaWalletSummary(addr, label)
        }
        _wallets.value = list

        // Ensure active is valid
        val savedActive = prefs.getString(PREF_ACTIVE_ADDRESS, null)
        // When the saved pointer is missing or stale, the first listed wallet becomes active, or
        // null when the list is empty. This fallback is not written back to preferences.
        if (savedActive != null && list.any { it.address == savedActive }) {
            _activeAddress.value = savedActive
        } else {
            _activeAddress.value = list.firstOrNull()?.address
        }
    }

    /**
     * Contacts are keyed by trimmed address, so adding an address again replaces its name. The
     * method returns false, and changes nothing, for a blank name or an address the validator
     * rejects.
     */
    fun addContact(name: String, address: String): Boolean {
        val cleanName = name.trim()
        val cleanAddr = address.trim()
        if (cleanName.isEmpty() || !Ed25519Solana.isValidSolanaAddress(cleanAddr)) {
            return false
        }
        prefs.edit().putString("contact_$cleanAddr", cleanName).apply()
        refreshContacts()
        return true
    }

    fun removeContact(address: String) {
        // The address is trimmed here for the same reason it is trimmed in addContact, so both
        // build the same preference key.
        prefs.edit().remove("contact_${address.trim()}").apply()
        refreshContacts()
    }

    private fun refreshContacts() {
        // The address comes back out of the preference key, and entries with no string value are
        // dropped.
        val list = prefs.all.keys.filter { it.startsWith("contact_") }.mapNotNull { key ->
            val addr = key.removePrefix("contact_")
            val name = prefs.getString(key, null)
            if (name != null) {
                SolanaContact(address = addr, name = name)
            } else {
                null
            }
        }
        // Sorting uses lowercase names, so "alice" and "Bob" are ordered as a human reader would
        // expect.
        _contacts.value = list.sortedBy { it.name.lowercase() }
    }

    companion object {
        /**
         * Changing this alias makes getOrCreateMasterKey generate a new key, and seeds already
         * stored would no longer decrypt.
         */
        private const val KEY_ALIAS = "valhalla_solana_wallet_master_v1"
        /**
         * New backups always record this count, while restore accepts any count from 100,000 to
         * 600,000 read from the backup.
         */
        private const val BACKUP_KDF_ITERATIONS = 120_000

        /**
         * One generator supplies the salt and IV for every backup.
         */
        private val sharedRandom = SecureRandom()

        /**
         * Encrypts a raw 32-byte seed with an AES key derived from the recovery passphrase,
         * binding the wallet address as additional authenticated data.
         */
        internal fun encryptSeedBytesForGoogleBackup(
            seed32: ByteArray,
            address: String,
            label: String,
            recoveryPassphrase: String
        ): Result<EncryptedSolanaCloudBackup> {
            return try {
                // Because the require calls sit inside the try, a bad seed length or a short
                // passphrase comes back as a failed Result instead of an exception.
                require(seed32.size == 32) { "Solana seed must be 32 bytes." }
                val passphraseTrimmed = recoveryPassphrase.trim()
                // The trimmed passphrase is what feeds the KDF. Restore trims as well, so leading
                // and trailing spaces never change the derived key.
                require(passphraseTrimmed.length >= 6) { "Recovery passphrase must be at least 6 characters." }

                // Each backup gets a fresh 16-byte salt and 12-byte IV. Both are returned in the
                // backup because decryption needs them.
                val salt = ByteArray(CLOUD_SALT_BYTES).apply { sharedRandom.nextBytes(this) }
                val iv = ByteArray(IV_BYTES).apply { sharedRandom.nextBytes(this) }

                val derivedKey = deriveCloudBackupKey(passphraseTrimmed, salt, BACKUP_KDF_ITERATIONS)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, derivedKey, GCMParameterSpec(GCM_TAG_BITS, iv))
                // Binding the address as authenticated data means the tag check fails if the
                // backup is opened with any other address. The label is not covered.
                cipher.updateAAD(address.toByteArray(Charsets.UTF_8))
                // The output is the 32 seed bytes plus a 16-byte tag: 48 bytes, or 64 Base64
                // characters.
                val ciphertext = cipher.doFinal(seed32)

                Result.success(
                    EncryptedSolanaCloudBackup(
                        address = address,
                        label = label,
                        encryptedSeedB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
                        saltB64 = Base64.encodeToString(salt, Base64.NO_WRAP),
                        ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP),
                        kdfIterations = BACKUP_KDF_ITERATIONS
                    )
                )
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

        internal fun decryptSeedBytesFromGoogleBackup(
            expectedAddress: String,
            encryptedSeedB64: String,
            saltB64: String,
            ivB64: String,
            kdfIterations: Int,
            recoveryPassphrase: String
        ): Result<ByteArray> {
            return try {
                val passphrase = recoveryPassphrase.trim()
                require(passphrase.length >= 6) { "Enter your Recovery Passphrase (6+ characters)." }
                // The iteration count comes from the backup data, so it is held to a fixed range
                // before running PBKDF2.
                require(kdfIterations in 100_000..600_000) { "Invalid backup KDF parameters." }

                val ciphertext = Base64.decode(encryptedSeedB64, Base64.NO_WRAP)
                val salt = Base64.decode(saltB64, Base64.NO_WRAP)
                val iv = Base64.decode(ivB64, Base64.NO_WRAP)

                val derivedKey = deriveCloudBackupKey(passphrase, salt, kdfIterations)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, derivedKey, GCMParameterSpec(GCM_TAG_BITS, iv))
                cipher.updateAAD(expectedAddress.toByteArray(Charsets.UTF_8))

                // A wrong passphrase, a mismatched address used as authenticated data, or
                // corrupted fields all fail the tag check here, and all are reported as a wrong
                // passphrase.
                val seed32 = try {
                    cipher.doFinal(ciphertext)
                } catch (e: Exception) {
                    throw IllegalStateException("Incorrect recovery passphrase — unable to decrypt Solana key.")
                }
                require(seed32.size == 32) { "Decrypted seed length is invalid." }

                // Even with a valid tag, the seed must derive exactly expectedAddress before it is
                // returned.
                val pub = Ed25519Solana.derivePublicKey(seed32)
                val addr = Ed25519Solana.encodeBase58(pub)
                require(addr == expectedAddress) { "Recovered key does not match backup address." }
                Result.success(seed32)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

        /**
         * Runs PBKDF2 with HMAC-SHA256 and wraps the 256-bit output as an AES key. The passphrase
         * character copy is cleared in the finally block whether derivation succeeds or throws.
         */
        private fun deriveCloudBackupKey(passphrase: String, salt: ByteArray, iterations: Int): SecretKey {
            val passphraseChars = passphrase.toCharArray()
            return try {
                val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                val spec = PBEKeySpec(passphraseChars, salt, iterations, 256)
                val keyBytes = factory.generateSecret(spec).encoded
                SecretKeySpec(keyBytes, "AES")
            } finally {
                passphraseChars.fill('\u0000')
            }
        }
    }
}
