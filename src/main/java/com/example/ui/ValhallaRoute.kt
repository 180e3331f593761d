/*
 * Defines the app's navigation destinations, each pairing a route string, a label string resource,
 * a rounded Material icon and a test tag. The companion builds the visible list from these
 * constants, dropping EXEC for non-owners. Declaration order sets the order of the returned list.
 */
package com.example.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DirectionsWalk
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.R

/**
 * Every constant's testTag is its route with a nav_ prefix, and all routes differ, so either
 * string identifies one destination.
 */
enum class ValhallaRoute(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector,
    val testTag: String,
) {
    CITADEL("citadel", R.string.nav_citadel, Icons.Rounded.Dashboard, "nav_citadel"),
    SPACE("space", R.string.nav_space, Icons.Rounded.RocketLaunch, "nav_space"),
    FEED("feed", R.string.nav_feed, Icons.Rounded.PlayCircle, "nav_feed"),
    ODIN("odin", R.string.nav_odin, Icons.Rounded.AutoAwesome, "nav_odin"),
    LOKI("loki", R.string.nav_loki, Icons.Rounded.Search, "nav_loki"),
    SOLANA("solana", R.string.nav_solana, Icons.Rounded.AccountBalanceWallet, "nav_solana"),
    ZK_DAG("zk_dag", R.string.nav_zk_dag, Icons.Rounded.AccountTree, "nav_zk_dag"),
    NODES("nodes", R.string.nav_nodes, Icons.Rounded.Hub, "nav_nodes"),
    RADIO("radio", R.string.nav_radio, Icons.Rounded.Radio, "nav_radio"),
    WALK("walk", R.string.nav_walk, Icons.Rounded.DirectionsWalk, "nav_walk"),
    VYOOS("vyoos", R.string.nav_vyoos, Icons.Rounded.Language, "nav_vyoos"),
    VAULT("vault", R.string.nav_vault, Icons.Rounded.Description, "nav_vault"),
    /**
     * EXEC is the only constant that visibleForOwner removes.
     */
    EXEC("exec", R.string.nav_exec, Icons.Rounded.AdminPanelSettings, "nav_exec");

    companion object {
        /** Owner-only panels stay hidden from non-owners. */
        fun visibleForOwner(isOwner: Boolean): List<ValhallaRoute> {
            // entries yields all 13 constants in declaration order, so the list always starts with
            // CITADEL.
            val routes = entries
            return if (isOwner) {
                routes
            } else {
                // filterNot keeps the remaining order, so a non-owner gets 12 routes ending with
                // VAULT.
                routes.filterNot { it == EXEC }
            }
        }
    }
}
