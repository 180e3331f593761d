/*
 * Test helper: Robolectric has no Android Keystore, so this registers a JCA provider named
 * "AndroidKeyStore" that keeps AES keys in memory under their KeyGenParameterSpec alias, for the
 * vaults that seal secrets with a Keystore key.
 */
package com.example.testing

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object FakeAndroidKeyStore {
    /**
     * The store and the generator share this map, so a key the generator makes can be read through
     * the store at once. The map lives in the object, so keys stay for the life of the class
     * loader unless deleted. synchronizedMap makes each single get, put or remove atomic.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    /** Registers the provider once per class loader. */
    fun install() {
        // The null check stops a second install from adding another provider under the same name.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeystoreProvider())
    }

    class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore for tests") {
        init {
            // These two entries are what KeyStore "AndroidKeyStore" and KeyGenerator "AES" from
            // this provider resolve to. The provider offers no other service.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored. An alias that was never generated or set gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        /**
         * Only secret keys live here, so every certificate lookup gives null or false.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This is the time of the call, not the time the key was made.
         */
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            // A key that is not a SecretKey throws ClassCastException here.
            keys[alias] = key as SecretKey
        }
        /**
         * Encoded keys and certificate entries are accepted and dropped.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * The aliases are copied to a list, so later changes to the map do not touch the
         * enumeration.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Store and load do nothing. Nothing is saved, and load(null) works as it does on a
         * device.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Both values carry over between inits of the same generator. The size is 256 unless a
         * spec or an explicit key size sets it.
         */
        private var size = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other AlgorithmParameterSpec throws ClassCastException.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            // A key size of zero or less leaves the current size in place.
            if (spec.keySize > 0) size = spec.keySize
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            size = keysize
        }
        /**
         * The JDK's SunJCE AES generator makes the key, which is then stored under the spec's
         * alias and replaces any earlier key with that alias. No other spec setting is applied.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey().also { keys[alias] = it }
    }
}
