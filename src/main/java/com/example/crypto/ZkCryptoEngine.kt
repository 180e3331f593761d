/*
 * Builds and checks hash commitments. It computes SHA-256 digests and RFC 9162-style Merkle roots
 * over string leaves, evaluates a layered node graph whose per-node digests chain through their
 * parents' digests, and checks the structure of Groth16 proof JSON. executeAndVerifyDag picks one
 * of the two fixed node lists and walks it in layer order, deciding each node's verified flag and
 * digest from caller-supplied probe results and flags. It then derives one edge record per parent
 * link and folds the node digests into a classical root and a PostQuantumCrypto Merkle root.
 * verifyMerkleLeafLines and verifyGroth16Json take user text and return a ProofVerificationReport,
 * and verifyGroth16Json never reports valid. The object holds no mutable state, so its functions
 * can be called in any order.
 */
package com.example.crypto

import com.example.data.ProbeResult
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Zero Knowledge Proof (ZK Proof) Cryptography Module.
 * Computes classical (SHA-256) and Dual (SHA-256 + PQ SHA3-256) RFC 9162 Merkle trees,
 * verifies layered multi-node DAG execution and its acyclicity,
 * computes SHA-256 + PQ SHA3-256 commitments for Groth16 zk-proofs,
 * and handles RFC 4122 compliant V4 UUID generation.
 */
object ZkCryptoEngine {

    /** Sovereign DAG: ValOS hub as the single root node. */
    val sovereignDagSpec = listOf(
        DagNodeSpec(
            "root_valos",
            "hub.example",
            0,
            0.5f,
            "builtin_valos_main",
            emptyList(),
            "Root Hub",
            "Probe ValOS Root Manifest",
            "genesis-root",
        ),
        DagNodeSpec(
            "citadel_os",
            "os.valos",
            1,
            0.25f,
            "builtin_os_valos",
            listOf("root_valos"),
            "Citadel Shell",
            "Sync Citadel Shell & Hive Line",
            "hive-shell",
        ),
        DagNodeSpec(
            "achilles",
            "Achilles",
            1,
            0.75f,
            "builtin_achilles_edge",
            listOf("root_valos"),
            "Edge Trace",
            "Resolve Edge POP Trace",
            "achilles-pop",
        ),
        DagNodeSpec(
            "odin_ai",
            "Odin AI",
            2,
            0.16f,
            "builtin_odin_cloud",
            listOf("citadel_os"),
            "Cognitive Mesh",
            "Verify Odin Double-Route Inference",
            "odin-router",
        ),
        DagNodeSpec(
            "loki_search",
            "Loki",
            2,
            0.50f,
            "builtin_loki_stream",
            listOf("citadel_os", "achilles"),
            "Search Index",
            "Index Multi-Source Feeds & Scraper",
            "loki-crawler",
        ),
        DagNodeSpec(
            "thor_relay",
            "Thor",
            2,
            0.84f,
            "builtin_thor_relay",
            listOf("achilles"),
            "Media Relay",
            "Verify Ephemeral Audio Relay Stream",
            "thor-stream",
        ),
        DagNodeSpec(
            "radio",
            "radio.valos",
            3,
            0.18f,
            "builtin_radio_valos",
            listOf("loki_search", "thor_relay"),
            "Audio Dir",
            "Healthcheck Radio Valhalla Directory",
            "radio-dir",
        ),
        DagNodeSpec(
            "space",
            "space.valos",
            3,
            0.50f,
            "builtin_space_valos",
            listOf("odin_ai", "loki_search"),
            "Spatial Hub",
            "Verify 3D Walk & Spatial Telemetry",
            "space-3d",
        ),
        DagNodeSpec(
            "xonk_swap",
            "swap/xonk",
            3,
            0.84f,
            "builtin_xonk_valos",
            listOf("achilles", "thor_relay"),
            "x402 & Solana",
            "Check Solana RPC & XONK Cap Rail",
            "xonk-x402",
        ),
        DagNodeSpec(
            "user_micronode",
            "My Micro-Node",
            4,
            0.30f,
            null,
            listOf("citadel_os", "loki_search", "space"),
            "Login API Node",
            "Attest Per-Login Micro-Node Key",
            "micronode-auth",
        ),
        DagNodeSpec(
            "tensor_relay",
            "Tensor Relay",
            4,
            0.72f,
            null,
            listOf("odin_ai", "radio", "xonk_swap", "user_micronode"),
            "Idle Compute",
            "Execute Idle Tensor Shard & DePIN Push",
            "idle-tensor-relay",
        ),
        DagNodeSpec(
            "zk_checkpoint",
            "PQ Commit",
            5,
            0.50f,
            null,
            listOf("user_micronode", "tensor_relay", "space", "xonk_swap"),
            "PQ Merkle Root",
            "Seal Dual RFC 9162 PQ Merkle Root",
            "pq-hive-commit",
        ),
    )

    /** External Hive DAG without endpoint probes: BYOK, Loki, Companion, Signal Lab. */
    val externalHiveDagSpec = listOf(
        DagNodeSpec(
            "user_micronode",
            "Phone Micro-Node",
            0,
            0.50f,
            null,
            emptyList(),
            "Device Vault",
            "Attest Phone Keystore Micro-Node",
            "device-keystore",
        ),
        DagNodeSpec(
            "byok_compute",
            "BYOK Fleet",
            1,
            0.28f,
            null,
            listOf("user_micronode"),
            "Custom Nodes",
            "Probe Personal BYOK Node Fleet",
            "byok-mesh",
        ),
        DagNodeSpec(
            "loki_tracer",
            "Loki Tracer",
            1,
            0.72f,
            null,
            listOf("user_micronode"),
            "Web Indexer",
            "Verify Loki Web & Trace Reachability",
            "loki-trace",
        ),
        DagNodeSpec(
            "odin_entertainment",
            "Odin Companion",
            2,
            0.25f,
            null,
            listOf("byok_compute", "loki_tracer"),
            "Companion Model",
            "Verify Custom Entertainment Bot Profile",
            "companion-entertainment",
        ),
        DagNodeSpec(
            "kalshin_lab",
            "Signal Lab",
            2,
            0.75f,
            null,
            listOf("loki_tracer"),
            "Signal Feed",
            "Sync Public Event Signals",
            "public-signals",
        ),
        DagNodeSpec(
            "tensor_relay",
            "Idle Hive Relay",
            3,
            0.50f,
            null,
            listOf("user_micronode", "byok_compute", "odin_entertainment", "kalshin_lab"),
            "Opt-In Epochs",
            "Run Idle Epoch Compute Shard",
            "hive-epochs",
        ),
        DagNodeSpec(
            "zk_checkpoint",
            "PQ Commit",
            4,
            0.50f,
            null,
            listOf("user_micronode", "tensor_relay"),
            "PQ Merkle Root",
            "Seal Dual RFC 9162 PQ Merkle Root",
            "pq-hive-commit",
        ),
    )

    // Sample valid Groth16 structure
    val sampleGroth16ProofJson: String = """
        {
          "protocol": "groth16",
          "curve": "bn128",
          "pi_a": ["218882428718392752222464057452572750885", "191940014830242127559994570112214628492", "1"],
          "pi_b": [["115597320329863871079910040213922857839", "108570469990230571359445707622328294813"], ["178058749959758415409142023421118395203", "134059536863532570239535494013954325061"], ["1", "0"]],
          "pi_c": ["129047301982374019283740198237401982374", "98127349812734981273498127349812734981", "1"],
          "publicSignals": ["1", "20261212"]
        }
    """.trimIndent()

    /**
     * Hex-encodes the digest of the UTF-8 bytes as two lowercase characters per byte, giving 64
     * characters; the formatter treats a negative Byte as unsigned, so 0xFF prints as "ff" with no
     * sign.
     */
    fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Uses the same encoding as sha256Hex over a 64-byte digest, so the result has 128 hex
     * characters.
     */
    fun sha512Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-512").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the raw 32-byte digest, which the Merkle helpers combine directly and hex-encode
     * only for the final root; each call gets its own MessageDigest, so calls share no digest
     * instance.
     */
    fun sha256Bytes(bytes: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(bytes)
    }

    /** RFC 9162 Leaf Hash: H(0x00 || leaf_value) */
    fun rfc9162LeafHash(leaf: String): ByteArray {
        // The 0x00 prefix makes a leaf hash run over different input than an interior hash, which
        // uses prefix 0x01. For example, leaf "a" hashes the two bytes 0x00 0x61.
        val prefix = byteArrayOf(0x00)
        val data = leaf.toByteArray(Charsets.UTF_8)
        val combined = ByteArray(prefix.size + data.size)
        System.arraycopy(prefix, 0, combined, 0, prefix.size)
        System.arraycopy(data, 0, combined, prefix.size, data.size)
        return sha256Bytes(combined)
    }

    /** RFC 9162 Node Hash: H(0x01 || left_hash || right_hash) */
    fun rfc9162NodeHash(left: ByteArray, right: ByteArray): ByteArray {
        // Hashes 0x01, then left, then right, so swapping the arguments changes the result and
        // callers must keep leaf order; two 32-byte children give a 65-byte input, though no
        // length is checked.
        val prefix = byteArrayOf(0x01)
        val combined = ByteArray(prefix.size + left.size + right.size)
        System.arraycopy(prefix, 0, combined, 0, prefix.size)
        System.arraycopy(left, 0, combined, prefix.size, left.size)
        System.arraycopy(right, 0, combined, prefix.size + left.size, right.size)
        return sha256Bytes(combined)
    }

    /** Calculates RFC 9162 Binary Merkle Root from a list of string leaves */
    fun computeRfc9162MerkleRoot(leaves: List<String>): String {
        // An empty list returns the hex SHA-256 of zero bytes instead of reaching
        // currentLevel.first() with nothing in it.
        if (leaves.isEmpty()) return sha256Hex("")
        
        // Every leaf is hashed before pairing, so a single-leaf tree returns that leaf's hash,
        // never the raw text.
        var currentLevel = leaves.map { rfc9162LeafHash(it) }
        
        // Each pass pairs neighbours left to right and rounds the level size up when halving it.
        // With leaves L0, L1, L2 the first pass gives [N(L0,L1), L2] and the second gives
        // N(N(L0,L1), L2), where N is rfc9162NodeHash.
        while (currentLevel.size > 1) {
            val nextLevel = mutableListOf<ByteArray>()
            var i = 0
            while (i < currentLevel.size) {
                if (i + 1 < currentLevel.size) {
                    nextLevel.add(rfc9162NodeHash(currentLevel[i], currentLevel[i + 1]))
                } else {
                    // Promote single remaining leaf
                    nextLevel.add(currentLevel[i])
                }
                i += 2
            }
            currentLevel = nextLevel
        }
        
        // The loop ends only when exactly one element remains, because each pass over two or more
        // items shrinks the level, so first() is the root.
        val root = currentLevel.first()
        return root.joinToString("") { "%02x".format(it) }
    }

    /**
     * Evaluates the DAG nodes in layer order, digesting each node's state together with its parents' digests.
     * [customOnlineCount] marks the BYOK branch VERIFIED if any custom node is online.
     * [completedLocalJobs] marks the nodes whose ids it contains as VERIFIED;
     * [lastTensorDigest] marks the Tensor Relay live when not blank.
     */
    fun executeAndVerifyDag(
        probeResults: Map<String, ProbeResult>,
        microNodeId: String = "",
        lastTensorDigest: String = "",
        completedLocalJobs: Set<String> = emptySet(),
        pqSignatureToken: String = "",
        isExecutiveOwner: Boolean = true,
        customOnlineCount: Int = 0,
        lokiVerified: Boolean = false,
        kalshiVerified: Boolean = false,
    ): DagRunSnapshot {
        // isExecutiveOwner picks which fixed list is evaluated; both lists contain user_micronode,
        // tensor_relay and zk_checkpoint, so the id-based branches below serve both.
        val activeSpec = if (isExecutiveOwner) sovereignDagSpec else externalHiveDagSpec
        // The acyclicity result is only reported in the snapshot; evaluation proceeds whether or
        // not it holds.
        val acyclicVerified = verifyAcyclicTopologicalOrder(activeSpec)
        val nodeStates = mutableMapOf<String, DagNodeState>()
        val merkleLeaves = mutableListOf<String>()

        // sortedBy is stable, so nodes in the same layer keep their list order. This matters
        // because the sovereign tensor_relay has user_micronode, also in layer 4, as a parent and
        // must find its state already stored. A parent not yet evaluated contributes "genesis" to
        // the context, while a parentless node gets an empty context.
        activeSpec.sortedBy { it.layer }.forEach { spec ->
            val parentDigestContext = spec.parents.joinToString("|") { pid ->
                nodeStates[pid]?.pqStateDigest ?: "genesis"
            }
            // Only nodes with an endpointId look up a probe, keyed by that id; nodes with a null
            // endpointId always get a null probe.
            val probe = spec.endpointId?.let { probeResults[it] }

            // Most ids are decided by caller flags, and completedLocalJobs can force every id
            // except zk_checkpoint. zk_checkpoint passes when all its parents passed, or when
            // user_micronode and tensor_relay both passed, whatever its other parents show.
            // Unnamed ids fall to the else branch: with no endpoint they need all parents
            // verified, which is true for a parentless node; otherwise they need a reachable probe
            // or a completed job.
            val verified = when (spec.id) {
                "user_micronode" -> {
                    microNodeId.isNotBlank() || completedLocalJobs.contains(spec.id)
                }
                "tensor_relay" -> {
                    lastTensorDigest.isNotBlank() || completedLocalJobs.contains(spec.id)
                }
                "zk_checkpoint" -> {
                    // Reads only states already stored, so it relies on parents sitting in earlier
                    // layers or earlier in the same layer.
                    val parentsOk = spec.parents.all { nodeStates[it]?.verified == true }
                    parentsOk || (
                        nodeStates["user_micronode"]?.verified == true &&
                            nodeStates["tensor_relay"]?.verified == true
                        )
                }
                // External Hive scaffold branches
                "byok_compute" -> customOnlineCount > 0 || completedLocalJobs.contains(spec.id)
                "loki_tracer" -> lokiVerified || completedLocalJobs.contains(spec.id)
                "kalshin_lab" -> kalshiVerified || completedLocalJobs.contains(spec.id)
                "odin_entertainment" -> {
                    // Depends on user_micronode's state, not on its listed parents byok_compute
                    // and loki_tracer.
                    completedLocalJobs.contains(spec.id) ||
                        (nodeStates["user_micronode"]?.verified == true)
                }
                else -> {
                    if (spec.endpointId == null) {
                        spec.parents.all { nodeStates[it]?.verified == true }
                    } else {
                        (probe?.isReachable == true) || completedLocalJobs.contains(spec.id)
                    }
                }
            }

            // Branch order sets precedence: a live tensor digest, a bound micro-node id or an
            // online fleet wins over VERIFIED, so customOnlineCount = 3 gives FLEET_3_UP. Each of
            // these codes matches the first condition of its node's verified rule, so none appears
            // on an unverified node.
            val statusCode = when {
                spec.id == "tensor_relay" && lastTensorDigest.isNotBlank() -> "RELAY_LIVE"
                spec.id == "user_micronode" && microNodeId.isNotBlank() -> "KEY_BOUND"
                spec.id == "byok_compute" && customOnlineCount > 0 -> "FLEET_${customOnlineCount}_UP"
                verified -> "VERIFIED"
                else -> "PENDING"
            }

            // The payload ties each digest to the node's observed inputs; else-branch nodes
            // without a probe, such as zk_checkpoint, all encode as "0:-1:none".
            val attestationPayload = when (spec.id) {
                "user_micronode" -> microNodeId.ifBlank { "unbound" }
                "tensor_relay" -> lastTensorDigest.ifBlank { "idle" }
                "byok_compute" -> "customOnline=$customOnlineCount"
                "loki_tracer" -> "lokiVerified=$lokiVerified"
                "kalshin_lab" -> "kalshiVerified=$kalshiVerified"
                else -> {
                    val code = probe?.httpCode ?: 0
                    val latency = probe?.latencyMs ?: -1L
                    val tls = probe?.tlsProtocol ?: "none"
                    "$code:$latency:$tls"
                }
            }
            // Example: a parentless root_valos whose probe reports code 200, latency 42 and TLS
            // protocol TLSv1.3, and which is verified, digests
            // "root_valos:0::200:42:TLSv1.3:true". Because parent digests are part of the input, a
            // change in any node changes the digests of all its descendants.
            val stateDigestInput = "${spec.id}:${spec.layer}:$parentDigestContext:$attestationPayload:$verified"
            // The SHA-256 form is kept as stateHash, but only the PostQuantumCrypto digest feeds
            // children's contexts, the Merkle leaves and the edge digests.
            val stateDigestBase = sha256Hex(stateDigestInput)
            val pqStateDigest = PostQuantumCrypto.sha3_256Hex(stateDigestInput)
            // Leaves are appended in evaluation order as id=digest, so both roots depend on that
            // order as well as on each node's state.
            merkleLeaves.add("${spec.id}=$pqStateDigest")

            nodeStates[spec.id] = DagNodeState(
                spec = spec,
                stateHash = stateDigestBase,
                pqStateDigest = pqStateDigest,
                latencyMs = probe?.latencyMs,
                verified = verified,
                connectorStatus = statusCode,
            )
        }

        // Output keeps the spec's declaration order rather than the sorted order; getValue finds
        // every id because each spec entry was stored above.
        val ordered = activeSpec.map { nodeStates.getValue(it.id) }

        val connectorStates = mutableListOf<DagConnectorEdgeState>()
        // Creates one edge per parent link, in child order then parent order, so edgeCount equals
        // the summed length of all parents lists. An edge is active only when both ends are
        // verified, and its latency falls back to the parent's when the child has none.
        ordered.forEach { child ->
            child.spec.parents.forEach { parentId ->
                val parent = nodeStates[parentId]
                val connected = parent?.verified == true && child.verified
                connectorStates.add(
                    DagConnectorEdgeState(
                        id = "${parentId}->${child.spec.id}".replace(".", "_"),
                        fromId = parentId,
                        toId = child.spec.id,
                        fromLabel = parent?.spec?.label ?: parentId,
                        toLabel = child.spec.label,
                        channelName = child.spec.channelName,
                        active = connected,
                        latencyMs = child.latencyMs ?: parent?.latencyMs,
                        pqEdgeDigest = PostQuantumCrypto.sha3_256Hex(
                            "${parentId}->${child.spec.id}:${parent?.pqStateDigest}:${child.pqStateDigest}",
                        ),
                    ),
                )
            }
        }

        // Both roots come from the same leaf list; executedAtMillis is wall-clock time, so two
        // runs with equal inputs differ only in that field.
        return DagRunSnapshot(
            merkleRoot = computeRfc9162MerkleRoot(merkleLeaves),
            pqMerkleRoot = PostQuantumCrypto.computePqMerkleRoot(merkleLeaves),
            pqSignatureToken = pqSignatureToken,
            nodes = ordered,
            connectors = connectorStates,
            edgeCount = connectorStates.size,
            verifiedCount = ordered.count { it.verified },
            isAcyclic = acyclicVerified,
            executedAtMillis = System.currentTimeMillis(),
        )
    }

    /**
     * Runs a depth-first search along parent links, where stack holds the current path and visited
     * holds nodes already proven cycle-free, so each node is fully explored once. Reaching an id
     * already on the path means a cycle. A parent id missing from the list also returns false, so
     * a dangling reference fails the check too.
     */
    private fun verifyAcyclicTopologicalOrder(specs: List<DagNodeSpec>): Boolean {
        val byId = specs.associateBy { it.id }
        val visited = mutableSetOf<String>()
        val stack = mutableSetOf<String>()
        fun dfs(id: String): Boolean {
            if (id in stack) return false
            if (id in visited) return true
            stack.add(id)
            val node = byId[id] ?: return false
            for (p in node.parents) {
                if (!dfs(p)) return false
            }
            // Popping only on success is enough, because any false return ends the whole check
            // when all() stops at the first false.
            stack.remove(id)
            visited.add(id)
            return true
        }
        return specs.all { dfs(it.id) }
    }

    /**
     * Only structure is examined and every path returns valid = false, so callers get a summary
     * and commitments but never a pass.
     */
    fun verifyGroth16Json(rawJson: String): ProofVerificationReport {
        return try {
            // Text that is not a JSON object, such as "[]", throws here and goes to the catch
            // branch.
            val proofJson = JSONObject(rawJson.trim())
            // optString returns an empty string for a missing key, so an absent protocol or curve
            // falls back to groth16 or bn128 in the summary.
            val protocol = proofJson.optString("protocol").ifBlank { "groth16" }
            val curve = proofJson.optString("curve").ifBlank { "bn128" }

            val piA = proofJson.optJSONArray("pi_a")
            val piB = proofJson.optJSONArray("pi_b")
            val piC = proofJson.optJSONArray("pi_c")
            val publicSignals = proofJson.optJSONArray("publicSignals")

            // Each of pi_a, pi_b and pi_c must be present with at least two entries; the sample
            // proof has three in each and takes the well-formed branch.
            val valid = piA != null && piA.length() >= 2 &&
                piB != null && piB.length() >= 2 &&
                piC != null && piC.length() >= 2
            // Commitments are taken over the re-serialized object, which has no whitespace, so
            // indenting the input differently does not change them.
            val canonical = proofJson.toString()
            val classicalCommitment = sha256Hex(canonical)
            val pqCommitment = PostQuantumCrypto.sha3_256Hex(canonical)

            if (valid) {
                // The points' arity is all that is checked: with no verification key there is no
                // pairing check, so a well-formed proof is never reported as verified.
                ProofVerificationReport(
                    valid = false,
                    rootHash = classicalCommitment,
                    pqRootHash = pqCommitment,
                    summary = "Groth16 proof well-formed, not verified: no verification key for the pairing check · protocol=$protocol · curve=$curve · publicSignals=${publicSignals?.length() ?: 0} · pqRoot=${pqCommitment.take(16)}…",
                )
            } else {
                ProofVerificationReport(
                    valid = false,
                    rootHash = classicalCommitment,
                    pqRootHash = pqCommitment,
                    summary = "Invalid Groth16 arity: expected pi_a, pi_b, pi_c point arrays.",
                )
            }
        } catch (e: Exception) {
            // On a parse failure the commitments are taken over the raw input text instead.
            ProofVerificationReport(
                valid = false,
                rootHash = sha256Hex(rawJson),
                pqRootHash = PostQuantumCrypto.sha3_256Hex(rawJson),
                summary = "Malformed Groth16 JSON: ${e.localizedMessage ?: "parse error"}",
            )
        }
    }

    fun verifyMerkleLeafLines(rawLeaves: String, expectedRoot: String = ""): ProofVerificationReport {
        // Each line is trimmed and blank lines are dropped, so "a\n\n b " gives the leaves a and
        // b; duplicate lines stay as separate leaves.
        val leaves = rawLeaves.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()

        if (leaves.isEmpty()) {
            return ProofVerificationReport(
                valid = false,
                rootHash = sha256Hex(""),
                pqRootHash = PostQuantumCrypto.sha3_256Hex(""),
                summary = "Provide at least 1 leaf entry (one per line) to compute RFC 9162 Merkle root.",
            )
        }

        val classicalRoot = computeRfc9162MerkleRoot(leaves)
        val pqRoot = PostQuantumCrypto.computePqMerkleRoot(leaves)
        // Lower-casing only shapes the mismatch message, since the comparisons below ignore case
        // anyway.
        val normalizedExpected = expectedRoot.trim().lowercase(Locale.ROOT)
        // With no expected root the report counts as verified, since there is nothing to compare;
        // a non-empty value matches if it equals either the classical root or the
        // PostQuantumCrypto root.
        val verified = if (normalizedExpected.isEmpty()) {
            true
        } else {
            classicalRoot.equals(normalizedExpected, ignoreCase = true) ||
                pqRoot.equals(normalizedExpected, ignoreCase = true)
        }

        val message = when {
            normalizedExpected.isEmpty() -> "RFC 9162 Dual Merkle Root (SHA-256 + PQ SHA3-256) computed across ${leaves.size} leaves · PQ=${pqRoot.take(16)}…"
            verified -> "RFC 9162 Consistency MATCH across ${leaves.size} leaves · PQ=${pqRoot.take(16)}…"
            else -> "RFC 9162 Root MISMATCH: expected ${normalizedExpected.take(12)}…, got ${classicalRoot.take(12)}…"
        }

        // Arguments are positional in the order valid, rootHash, pqRootHash, summary, the same
        // order the named calls above use.
        return ProofVerificationReport(verified, classicalRoot, pqRoot, message)
    }

    /** Generate RFC 4122 version 4 UUID */
    fun newUuidV4(): String = UUID.randomUUID().toString()
}
