/*
 * Fixed catalogue of executive credentials: each constant ties a vaultKeyId to a display label, a
 * scope description, the endpoint it targets and the DepinAuthHeader style used to send the key.
 */
package com.example.security

import com.example.data.DepinAuthHeader

/**
 * targetDomain holds a full URL, sometimes with a path, not just a host. The vaultKeyId values are
 * distinct, so each slot maps to its own stored key, and changing an id detaches the slot from any
 * key already saved under the old one.
 */
enum class ExecutiveControlKeySlot(
    val vaultKeyId: String,
    val label: String,
    val scope: String,
    val targetDomain: String,
    val defaultHeader: DepinAuthHeader
) {
    /**
     * values() lists slots in declaration order, so moving a constant changes its ordinal and
     * reorders any list built from it.
     */
    VALOS_GATEWAY_ADMIN(
        vaultKeyId = "exec_valos_gateway_admin",
        label = "ValOS Gateway Admin",
        scope = "Citadel Workers · Routing · Edge Mesh",
        targetDomain = "https://os.platform.example/",
        defaultHeader = DepinAuthHeader.X_VALOS_TOKEN
    ),
    CLOUDFLARE_EDGE(
        vaultKeyId = "exec_cloudflare_edge_token",
        label = "Edge Control",
        scope = "Workers · KV · R2 · Achilles DNS",
        targetDomain = "https://api.cloudflare.com/client/v4/user/tokens/verify",
        defaultHeader = DepinAuthHeader.BEARER
    ),
    XONK_CONTROL(
        vaultKeyId = "exec_xonk_control_token",
        label = "XONK Governance Key",
        scope = "Session Caps · Metering · Statements",
        targetDomain = "https://xonk.platform.example/",
        defaultHeader = DepinAuthHeader.BEARER
    ),
    /**
     * This is the only slot sent with X_API_KEY. X_VALOS_TOKEN is used by the first slot, and
     * every other slot uses BEARER.
     */
    DEPIN_MASTER(
        vaultKeyId = "exec_depin_fleet_master",
        label = "DePIN Fleet Master",
        scope = "Multi-Node Dispatch & Kill-Switch",
        targetDomain = "https://space.platform.example/",
        defaultHeader = DepinAuthHeader.X_API_KEY
    ),
    QLORA_TRAINER(
        vaultKeyId = "exec_qlora_trainer_token",
        label = "QLoRA Trainer Key",
        scope = "Container Trainer · Finetune Dispatch",
        targetDomain = "https://os.platform.example/api/v1/qlora/jobs",
        defaultHeader = DepinAuthHeader.BEARER
    ),
    SOLANA_RPC_PRO(
        vaultKeyId = "exec_solana_rpc_pro_key",
        label = "Solana Dedicated RPC",
        scope = "High-Rate Mainnet Adoption & Fee Treasury Audit",
        targetDomain = "https://api.mainnet-beta.solana.com",
        defaultHeader = DepinAuthHeader.BEARER
    )
}
