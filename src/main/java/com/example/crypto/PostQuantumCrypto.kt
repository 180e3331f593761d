/*
 * Implements the Keccak-f[1600] permutation and a byte-oriented sponge, and exposes SHA3-256,
 * SHA3-512 and SHAKE256 over it. These hashes are then used to build a Merkle root, a hybrid
 * signature envelope and a session transcript value. Every public entry point funnels into sponge,
 * which alternates between a 200-byte buffer and a 25-lane LongArray around each keccakF1600 call.
 * The object holds no mutable state, because each call allocates its own buffers.
 */
package com.example.crypto

import kotlin.experimental.xor

object PostQuantumCrypto {
    // ==========================================
    // KECCAK / SHA-3 / SHAKE STREAM CONSTANTS
    // ==========================================
    private val KECCAK_ROUND_CONSTANTS = longArrayOf(
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AuL.toLong(), 0x8000000080008000uL.toLong(),
        0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081uL.toLong(), 0x8000000000008009uL.toLong(),
        0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
        0x000000008000808BL, 0x800000000000008BuL.toLong(), 0x8000000000008089uL.toLong(), 0x8000000000008003uL.toLong(),
        0x8000000000008002uL.toLong(), 0x8000000000000080uL.toLong(), 0x000000000000800AL, 0x800000008000000AuL.toLong(),
        0x8000000080008081uL.toLong(), 0x8000000000008080uL.toLong(), 0x0000000080000001L, 0x8000000080008008uL.toLong()
    )

    private val RHO_OFFSETS = intArrayOf(
        0, 1, 62, 28, 27,
        36, 44, 6, 55, 20,
        3, 10, 43, 25, 39,
        41, 45, 15, 21, 8,
        18, 2, 61, 56, 14
    )

    /**
     * The bits == 0 case returns early. The general formula would otherwise shift by 64, which the
     * JVM masks to a shift of 0. Callers pass offsets taken from RHO_OFFSETS.
     */
    private fun rotLeft(value: Long, bits: Int): Long {
        if (bits == 0) return value
        return (value shl bits) or (value ushr (64 - bits))
    }

    /**
     * Permutes the 25 lanes in place over 24 rounds, with lane (x, y) stored at index y*5+x. The
     * arrays c, d and b are scratch space for each call.
     */
    private fun keccakF1600(state: LongArray) {
        val c = LongArray(5)
        val d = LongArray(5)
        val b = LongArray(25)

        for (round in 0 until 24) {
            // Theta step
            for (x in 0 until 5) {
                c[x] = state[x] xor state[x + 5] xor state[x + 10] xor state[x + 15] xor state[x + 20]
            }
            for (x in 0 until 5) {
                // Each column is mixed with its left neighbour's parity and the rotated parity of
                // its right neighbour. For example, d[0] = c[4] xor rotLeft(c[1], 1).
                d[x] = c[(x + 4) % 5] xor rotLeft(c[(x + 1) % 5], 1)
            }
            for (y in 0 until 5) {
                val base = y * 5
                for (x in 0 until 5) {
                    state[base + x] = state[base + x] xor d[x]
                }
            }

            // Rho and Pi steps
            for (y in 0 until 5) {
                for (x in 0 until 5) {
                    val idx = y * 5 + x
                    // Lane (x, y) moves to (y, (2x + 3y) % 5)
                    val piX = y
                    val piY = (2 * x + 3 * y) % 5
                    // Results are written into b rather than state, because the Pi permutation
                    // would otherwise overwrite lanes that are still unread.
                    b[piY * 5 + piX] = rotLeft(state[idx], RHO_OFFSETS[idx])
                }
            }

            // Chi step
            for (y in 0 until 5) {
                val base = y * 5
                for (x in 0 until 5) {
                    // Chi reads only from b, so updating state row by row cannot feed a changed
                    // lane back into the same row.
                    state[base + x] = b[base + x] xor
                            ((b[base + ((x + 1) % 5)]).inv() and b[base + ((x + 2) % 5)])
                }
            }

            // Iota step
            state[0] = state[0] xor KECCAK_ROUND_CONSTANTS[round]
        }
    }

    /**
     * Absorbs the input in rateBytes-sized blocks, pads, and then squeezes outputLenBytes.
     * rateBytes must be at most 200. If outputLenBytes is 0, the result is an empty array.
     */
    private fun sponge(input: ByteArray, rateBytes: Int, domainByte: Int, outputLenBytes: Int): ByteArray {
        val stateBytes = ByteArray(200)
        val state = LongArray(25)
        
        var offset = 0
        // Absorb full blocks
        while (offset + rateBytes <= input.size) {
            for (i in 0 until rateBytes) {
                // Input is XORed into the first rateBytes bytes only. The rest of the 200-byte
                // state is the capacity, which the input never touches.
                stateBytes[i] = stateBytes[i] xor input[offset + i]
            }
            bytesToState(state, stateBytes)
            keccakF1600(state)
            stateToBytes(state, stateBytes)
            offset += rateBytes
        }
        
        // Final block padding (domain byte + multi-rate padding)
        val remaining = input.size - offset
        for (i in 0 until remaining) {
            stateBytes[i] = stateBytes[i] xor input[offset + i]
        }
        stateBytes[remaining] = stateBytes[remaining] xor domainByte.toByte()
        // When remaining == rateBytes - 1, the domain byte and 0x80 hit the same byte. For
        // example, 0x06 becomes 0x86. This means no extra block is ever needed.
        stateBytes[rateBytes - 1] = stateBytes[rateBytes - 1] xor 0x80.toByte()
        
        bytesToState(state, stateBytes)
        keccakF1600(state)
        stateToBytes(state, stateBytes)
        
        // Squeeze
        val out = ByteArray(outputLenBytes)
        var squeezed = 0
        while (squeezed < outputLenBytes) {
            val chunk = minOf(rateBytes, outputLenBytes - squeezed)
            // Each squeeze copies at most one rate of output before the next permutation. For
            // example, SHAKE256 with 200 output bytes takes 136 bytes, permutes, then takes 64
            // more.
            stateBytes.copyInto(out, squeezed, 0, chunk)
            squeezed += chunk
            if (squeezed < outputLenBytes) {
                keccakF1600(state)
                stateToBytes(state, stateBytes)
            }
        }
        return out
    }

    /**
     * Lanes are little-endian, so byte offset+k supplies bits 8k to 8k+7 of lane i.
     */
    private fun bytesToState(state: LongArray, stateBytes: ByteArray) {
        for (i in 0 until 25) {
            val offset = i * 8
            state[i] = (0xFFL and stateBytes[offset].toLong()) or
                ((0xFFL and stateBytes[offset + 1].toLong()) shl 8) or
                ((0xFFL and stateBytes[offset + 2].toLong()) shl 16) or
                ((0xFFL and stateBytes[offset + 3].toLong()) shl 24) or
                ((0xFFL and stateBytes[offset + 4].toLong()) shl 32) or
                ((0xFFL and stateBytes[offset + 5].toLong()) shl 40) or
                ((0xFFL and stateBytes[offset + 6].toLong()) shl 48) or
                ((0xFFL and stateBytes[offset + 7].toLong()) shl 56)
        }
    }

    private fun stateToBytes(state: LongArray, stateBytes: ByteArray) {
        for (i in 0 until 25) {
            val lane = state[i]
            val offset = i * 8
            stateBytes[offset] = (lane and 0xFFL).toByte()
            stateBytes[offset + 1] = (lane ushr 8 and 0xFFL).toByte()
            stateBytes[offset + 2] = (lane ushr 16 and 0xFFL).toByte()
            stateBytes[offset + 3] = (lane ushr 24 and 0xFFL).toByte()
            stateBytes[offset + 4] = (lane ushr 32 and 0xFFL).toByte()
            stateBytes[offset + 5] = (lane ushr 40 and 0xFFL).toByte()
            stateBytes[offset + 6] = (lane ushr 48 and 0xFFL).toByte()
            stateBytes[offset + 7] = (lane ushr 56 and 0xFFL).toByte()
        }
    }

    // ==========================================
    // PUBLIC FIPS 202 API (SHA3-256, SHA3-512, SHAKE256)
    // ==========================================
    fun sha3_256(bytes: ByteArray): ByteArray {
        // The rate of 136 equals 200 - 2*32, the FIPS 202 capacity for 256-bit output. The value
        // 0x06 is the SHA-3 domain suffix.
        return sponge(bytes, 136, 0x06, 32)
    }

    fun sha3_512(bytes: ByteArray): ByteArray {
        // The rate of 72 equals 200 - 2*64, which gives 64-byte output in a single squeeze.
        return sponge(bytes, 72, 0x06, 64)
    }

    fun shake256(bytes: ByteArray, outputBytes: Int): ByteArray {
        // Uses the same rate as SHA3-256, but the domain byte 0x1F separates SHAKE output from
        // SHA-3 output for equal input.
        return sponge(bytes, 136, 0x1F, outputBytes)
    }

    fun sha3_256Hex(input: String): String = bytesToHex(sha3_256(input.toByteArray(Charsets.UTF_8)))

    fun sha3_512Hex(input: String): String = bytesToHex(sha3_512(input.toByteArray(Charsets.UTF_8)))

    fun shake256Hex(input: String, outputBytes: Int = 32): String =
        bytesToHex(shake256(input.toByteArray(Charsets.UTF_8), outputBytes))

    // ==========================================
    // POST-QUANTUM MERKLE ROOT COMMITMENT
    // ==========================================
    fun computePqMerkleRoot(leaves: List<String>): String {
        // An empty list yields the SHA3-256 of zero bytes instead of throwing on first().
        if (leaves.isEmpty()) return sha3_256Hex("")
        val digestLeaves = leaves.map { leaf ->
            val leafBytes = leaf.toByteArray(Charsets.UTF_8)
            val prefixed = ByteArray(leafBytes.size + 1)
            // Leaves are hashed with prefix 0x00 and inner nodes with prefix 0x01, so a leaf
            // digest never collides with an inner-node digest.
            prefixed[0] = 0x00
            leafBytes.copyInto(prefixed, 1)
            sha3_256(prefixed)
        }
        var currentLevel = digestLeaves
        while (currentLevel.size > 1) {
            val nextLevel = mutableListOf<ByteArray>()
            for (i in currentLevel.indices step 2) {
                if (i + 1 < currentLevel.size) {
                    val left = currentLevel[i]
                    val right = currentLevel[i + 1]
                    val combined = ByteArray(1 + left.size + right.size)
                    combined[0] = 0x01
                    left.copyInto(combined, 1)
                    right.copyInto(combined, 1 + left.size)
                    nextLevel.add(sha3_256(combined))
                } else {
                    // An odd trailing node is promoted unchanged, without rehashing. For example,
                    // 3 leaves give [H(01|L0|L1), L2], and then the root is H(01|that|L2).
                    nextLevel.add(currentLevel[i])
                }
            }
            currentLevel = nextLevel
        }
        return bytesToHex(currentLevel.first())
    }

    // ==========================================
    // HYBRID POST-QUANTUM STYLE SIGNATURE
    // ==========================================
    data class HybridPqSignatureEnvelope(
        val algorithm: String,
        val messageSha3_256: String,
        val ed25519PubBase58: String,
        val ed25519SigHex: String,
        val pqPublicKeyId: String,
        val pqLatticeTagHex: String,
        val compactToken: String
    )

    fun derivePqPublicKeyId(seed32: ByteArray, uid: String): String {
        /**
         * The seed is not size-checked here, and uid is embedded between colons without escaping.
         */
        val domainBytes = "VALOS_PQ_MLDSA65_PUB_V1:$uid:".toByteArray(Charsets.UTF_8) + seed32
        val signatureKernel = shake256(domainBytes, 24) // 24 bytes = 192-bit public tag
        /**
         * Returns "pq1_" followed by 48 lowercase hex characters from the 24 SHAKE256 bytes.
         */
        return "pq1_" + bytesToHex(signatureKernel)
    }

    /**
     * Generates a hybrid signature combining an Ed25519 signature over the SHA3-256
     * message digest with a hash-chain based tag.
     */
    fun signHybridPq(seed32: ByteArray, uid: String, message: String): HybridPqSignatureEnvelope {
        // The size check runs before any hashing or key derivation, so a wrong-length seed
        // produces no partial output.
        require(seed32.size == 32) { "PQ/Ed25519 seed must be 32 bytes" }
        val messageBytes = message.toByteArray(Charsets.UTF_8)
        
        // 1. Compute standard NIST FIPS 202 SHA3-256 message fingerprint
        val messageDigest32 = sha3_256(messageBytes)
        val messageHex = bytesToHex(messageDigest32)
        
        // 2. Perform Ed25519 signing over the SHA3-256 digest
        val ed25519Pub = Ed25519Solana.derivePublicKey(seed32)
        val ed25519PubBase58 = Ed25519Solana.encodeBase58(ed25519Pub)
        // The Ed25519 signature covers the 32-byte SHA3-256 digest, not the raw message bytes.
        val ed25519SigRaw = Ed25519Solana.sign(seed32, messageDigest32)
        val ed25519SigHex = bytesToHex(ed25519SigRaw)
        
        // 3. Derive the PQ public key ID
        val mldsaPublicKeyId = derivePqPublicKeyId(seed32, uid)
        
        // 4. For each digest byte, build two 16-byte hash chains seeded via SHAKE256
        // and iterated by the high and low nibble; the chain ends form a 1024-byte stream
        val latticeStream = java.io.ByteArrayOutputStream()
        for (round in 0 until 32) {
            // The nibbles come from the digest byte, so each one is in the range 0 to 15. For
            // example, byte 0xA7 gives hiNibble 10 and loNibble 7.
            val hiNibble = (messageDigest32[round].toInt() ushr 4) and 0xF
            val loNibble = messageDigest32[round].toInt() and 0xF
            
            // Generate chain elements
            var elementA = shake256(seed32 + messageDigest32 + byteArrayOf(round.toByte(), 0xA1.toByte()), 16)
            // The chain runs nibble+1 times, so there are 1 to 16 hashes, each truncated to 16
            // bytes. For 0xA7, elementA is hashed 11 times and elementB 8 times.
            repeat(hiNibble + 1) {
                elementA = sha3_256(elementA).copyOfRange(0, 16)
            }
            // The suffix bytes round, 0xA1 and 0xB2 give every chain a distinct SHAKE256 input for
            // the same seed and digest.
            var elementB = shake256(seed32 + messageDigest32 + byteArrayOf(round.toByte(), 0xB2.toByte()), 16)
            repeat(loNibble + 1) {
                elementB = sha3_256(elementB).copyOfRange(0, 16)
            }
            latticeStream.write(elementA)
            latticeStream.write(elementB)
        }
        // 32 rounds of 16+16 bytes give exactly 1024 bytes.
        val latticeStreamBytes = latticeStream.toByteArray()
        val finalBindingInput = mldsaPublicKeyId.toByteArray(Charsets.UTF_8) + ed25519Pub + latticeStreamBytes + messageDigest32
        // The tag is the first 32 bytes of SHA3-512 over the key ID, public key, chain stream and
        // digest, in that order. Changing that order changes every tag.
        val rawLatticeTag = sha3_512(finalBindingInput).copyOfRange(0, 32) // 256-bit tag
        val latticeTagHex = bytesToHex(rawLatticeTag)
        
        // The token takes 12 Base58 characters, 14 key-ID characters (the "pq1_" prefix plus 10
        // hex characters) and 24 hex characters, which is 12 bytes of the tag.
        val compactToken = "vpq1." + ed25519PubBase58.take(12) + "." + mldsaPublicKeyId.take(14) + "." + latticeTagHex.take(24)
        
        return HybridPqSignatureEnvelope(
            algorithm = "Hybrid-Ed25519+FIPS202-PQ256",
            messageSha3_256 = messageHex,
            ed25519PubBase58 = ed25519PubBase58,
            ed25519SigHex = ed25519SigHex,
            pqPublicKeyId = mldsaPublicKeyId,
            pqLatticeTagHex = latticeTagHex,
            compactToken = compactToken
        )
    }

    /**
     * Derives a 32-byte session transcript value from the seed, peer endpoint and nonce via SHAKE256.
     */
    fun encapsulateSessionTranscript(seed32: ByteArray, peerEndpoint: String, nonceHex: String): String {
        // The endpoint and nonce are joined with ':' and not escaped. The 32-byte seed follows the
        // UTF-8 prefix.
        val inputMaterial = "VALOS_MLKEM768_HYBRID:$peerEndpoint:$nonceHex:".toByteArray(Charsets.UTF_8) + seed32
        // Returns 64 lowercase hex characters.
        return bytesToHex(shake256(inputMaterial, 32))
    }

    /**
     * Each byte becomes two lowercase hex digits, so for example -1 becomes "ff". An empty array
     * gives "".
     */
    fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
