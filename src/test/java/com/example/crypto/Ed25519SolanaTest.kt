/*
 * Solana keys and transfers: the RFC 8032 key and signature, Base58 with leading zero bytes,
 * the address check, and a transfer transaction whose signature verifies over its message and
 * whose keys, blockhash and lamports sit where the legacy format puts them.
 */
package com.example.crypto

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Ed25519SolanaTest {

    /**
     * Parses two hex characters per byte. Values above 0x7F wrap to negative bytes through toByte.
     */
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun derivesKeyAndSignsAsRfc8032TestOne() {
        // Seed, public key and signature are the first RFC 8032 Ed25519 test vector, whose message
        // is empty, matching ByteArray(0) below.
        val seed = hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60")
        assertArrayEquals(
            hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"),
            Ed25519Solana.derivePublicKey(seed),
        )
        assertArrayEquals(
            hex(
                "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bac" +
                    "c61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b",
            ),
            Ed25519Solana.sign(seed, ByteArray(0)),
        )
    }

    @Test
    fun base58KeepsLeadingZerosAndAddressCheckWantsThirtyTwoBytes() {
        // Two leading zero bytes; -1 is the byte 0xFF.
        val bytes = byteArrayOf(0, 0, 1, 2, -1, 58)
        val text = Ed25519Solana.encodeBase58(bytes)
        // Base58 writes each leading zero byte as one '1', so two zero bytes must give exactly two
        // leading 1s.
        assertTrue(text.startsWith("11") && !text.startsWith("111"))
        assertArrayEquals(bytes, Ed25519Solana.decodeBase58(text))

        val address = Ed25519Solana.encodeBase58(ByteArray(32) { (it * 7 + 1).toByte() })
        assertTrue(Ed25519Solana.isValidSolanaAddress(address))
        // Thirty-two '1' characters decode to 32 zero bytes, which still has the required length.
        assertTrue(Ed25519Solana.isValidSolanaAddress("11111111111111111111111111111111"))
        // Thirty-one bytes must be refused even though the text is valid Base58.
        assertFalse(Ed25519Solana.isValidSolanaAddress(Ed25519Solana.encodeBase58(ByteArray(31) { 9 })))
        // '0' is not in the Base58 alphabet, so the altered string must fail to decode.
        assertFalse(Ed25519Solana.isValidSolanaAddress(address.dropLast(1) + "0"))
    }

    @Test
    fun transferTransactionIsSignedOverItsMessageInLegacyLayout() {
        val seed = ByteArray(32) { it.toByte() }
        val recipient = ByteArray(32) { (200 - it).toByte() }
        val blockhash = ByteArray(32) { (it * 3).toByte() }
        val lamports = 1_500_000_000L
        val tx = Ed25519Solana.buildSignedSolTransferTx(
            seed32 = seed,
            recipientAddress = Ed25519Solana.encodeBase58(recipient),
            lamports = lamports,
            blockhash = Ed25519Solana.encodeBase58(blockhash),
        )

        // The first byte is the compact-u16 signature count, here 1. Bytes 1 to 64 hold the
        // signature, and the message follows.
        assertEquals(1, tx[0].toInt())
        val signature = tx.copyOfRange(1, 65)
        val message = tx.copyOfRange(65, tx.size)
        val sender = Ed25519Solana.derivePublicKey(seed)
        // Verifies with BouncyCastle, independently of the code under test, using the sender's
        // public key derived from the seed.
        val verifier = Ed25519Signer().apply {
            init(false, Ed25519PublicKeyParameters(sender, 0))
            update(message, 0, message.size)
        }
        assertTrue(verifier.verifySignature(signature))

        // Legacy header: 1 required signature, 0 read-only signed accounts, 1 read-only unsigned
        // account, then a count of 3 account keys.
        assertArrayEquals(byteArrayOf(1, 0, 1, 3), message.copyOfRange(0, 4))
        assertArrayEquals(sender, message.copyOfRange(4, 36))
        assertArrayEquals(recipient, message.copyOfRange(36, 68))
        // The third key is all zero bytes, the system program's id.
        assertArrayEquals(ByteArray(32), message.copyOfRange(68, 100))
        assertArrayEquals(blockhash, message.copyOfRange(100, 132))
        // One instruction: program 2, accounts [0, 1], 12 data bytes: u32 LE 2, u64 LE lamports.
        assertArrayEquals(byteArrayOf(1, 2, 2, 0, 1, 12, 2, 0, 0, 0), message.copyOfRange(132, 142))
        // foldRight starts from the last byte, so the first byte ends up least significant. This
        // decodes a little-endian u64; and 0xFF stops sign extension.
        val encoded = message.copyOfRange(142, 150).foldRight(0L) { b, acc -> (acc shl 8) or (b.toLong() and 0xFF) }
        assertEquals(lamports, encoded)
        // 4 header bytes + 96 key bytes + 32 blockhash bytes + 6 instruction bytes + 12 data bytes
        // = 150.
        assertEquals(150, message.size)

        // Signing the same transaction with its slot blanked gives the same bytes back.
        val unsigned = tx.copyOf().also { ByteArray(64).copyInto(it, 1) }
        // Ed25519 signing is deterministic, so re-signing the blanked copy must reproduce the
        // original bytes exactly.
        assertArrayEquals(tx, Ed25519Solana.signSerializedSolanaTransaction(seed, unsigned))
    }
}
