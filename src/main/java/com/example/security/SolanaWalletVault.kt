/*
 * Private constants fix the preference file and key names, the keystore provider and alias, and
 * the cipher and key-derivation sizes.
 */
package com.example.security

private const val TAG = "SolanaWalletVault"
private const val PREFS_NAME = "valhalla_solana_wallet_prefs"
private const val PREF_WALLET_PREFIX = "sol_seed_"
private const val PREF_ACTIVE_ADDRESS = "active_sol_address"
private const val ANDROID_KEYSTORE = "AndroidKeyStore"
private const val KEY_ALIAS = "valhalla_solana_wallet_master_v1"
/**
 * The tag length is given in bits, while the IV and salt sizes below are given in bytes.
 */
private const val GCM_TAG_BITS = 128
private const val IV_BYTES = 12
private const val CLOUD_SALT_BYTES = 16
private const val CLOUD_KDF_ITERATIONS = 120_000
