/*
 * Supplies the app's fixed starting data as read-only lists: internet radio stations, edge
 * endpoints, and portal cards that point back at endpoints. Stations and endpoints are plain
 * values of types declared elsewhere, while portals use a data class nested here. The only link
 * between the lists is each portal's endpointId string, which must equal some endpoint's id.
 * listOf keeps the written order, so each list comes back in exactly the sequence given here.
 */
package com.example.data

/**
 * As a Kotlin object, these lists are built once, on first access, and the same instances are
 * shared by every caller. Every station and endpoint id begins with builtin_. All stations report
 * US, English and MP3, with bitrate 192 or 128. Only the two Solana endpoints,
 * builtin_solana_mainnet and builtin_jupiter_v6, pass a nodeRole of GATEWAY; every other endpoint
 * takes the EdgeEndpoint constructor default for it. The Thor relay endpoint
 * reuses the drone ambient station's stream address, so that one stream appears both as a station
 * and as an endpoint.
 */
object CitadelDefaults {
    /**
     * The connectivity-probe address: Cloudflare's 1.1.1.1 unless the `valhalla.probe.address`
     * system property names another (the tests and the start point it at the test host).
     */
    val probeAddress: String = System.getProperty("valhalla.probe.address") ?: "1.1.1.1"

    /** The edge trace URL on [probeAddress]. */
    val probeTraceUrl: String get() = "https://$probeAddress/cdn-cgi/trace"


    // 1. Built-in radio stations
    val builtInStations: List<RadioStation> = listOf(
        RadioStation(
            id = "builtin_nightride",
            name = "Nightfall Synth",
            genre = "Synthwave / Outrun",
            streamUrl = "https://stream.nightride.fm/nightride.mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            codec = "MP3",
            bitrateKbps = 192
        ),
        RadioStation(
            id = "builtin_chillsynth",
            name = "Chillsynth Citadel",
            genre = "Chillsynth / Focus",
            streamUrl = "https://stream.nightride.fm/chillsynth.mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            codec = "MP3",
            bitrateKbps = 192
        ),
        RadioStation(
            id = "builtin_dronezone",
            name = "Citadel Drone Ambient",
            genre = "Atmospheric Ambient",
            streamUrl = "https://ice1.somafm.com/dronezone-128-mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            codec = "MP3",
            bitrateKbps = 128
        ),
        RadioStation(
            id = "builtin_defcon",
            name = "Citadel Industrial",
            genre = "Cyber / Industrial",
            streamUrl = "https://ice1.somafm.com/defcon-128-mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            codec = "MP3",
            bitrateKbps = 128
        ),
        RadioStation(
            id = "builtin_groovesalad",
            name = "Citadel Downtempo",
            genre = "Downtempo / Chill",
            streamUrl = "https://ice1.somafm.com/groovesalad-128-mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            codec = "MP3",
            bitrateKbps = 128
        ),
        RadioStation(
            id = "builtin_deepspace",
            name = "Deep Space Citadel",
            genre = "Deep Ambient / Orbital",
            streamUrl = "https://ice1.somafm.com/deepspaceone-128-mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            codec = "MP3",
            bitrateKbps = 128
        ),
        RadioStation(
            id = "builtin_spacestation",
            name = "Orbital Electronica",
            genre = "Spaced-Out Electronica",
            streamUrl = "https://ice1.somafm.com/spacestation-128-mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            codec = "MP3",
            bitrateKbps = 128
        ),
        RadioStation(
            id = "builtin_ebm_darksynth",
            name = "Valhalla Darksynth",
            genre = "Darksynth / Electronic",
            streamUrl = "https://stream.nightride.fm/horrorsynth.mp3",
            country = "United States",
            countryCode = "US",
            language = "English",
            codec = "MP3",
            bitrateKbps = 192
        )
    )

    // 2. Built-in edge endpoints
    val builtInEndpoints: List<EdgeEndpoint> = listOf(
        EdgeEndpoint(
            id = "builtin_os_valos",
            label = "Citadel OS (os.citadel-hub.example)",
            url = "https://os.citadel-hub.example/"
        ),
        EdgeEndpoint(
            id = "builtin_walk_valos",
            label = "Walk Simulator (os.citadel-hub.example/walk)",
            url = "https://os.citadel-hub.example/walk/"
        ),
        EdgeEndpoint(
            id = "builtin_radio_valos",
            label = "Radio Valhalla (radio.citadel-hub.example)",
            url = "https://radio.citadel-hub.example/"
        ),
        EdgeEndpoint(
            id = "builtin_space_valos",
            label = "ValOS Space (space.citadel-hub.example)",
            url = "https://space.citadel-hub.example/"
        ),
        EdgeEndpoint(
            id = "builtin_swap_valos",
            label = "Swap Gateway (swap.citadel-hub.example)",
            url = "https://swap.citadel-hub.example/"
        ),
        EdgeEndpoint(
            id = "builtin_xonk_valos",
            label = "XONK Rail (xonk.citadel-hub.example)",
            url = "https://xonk.citadel-hub.example/"
        ),
        EdgeEndpoint(
            id = "builtin_valos_main",
            label = "ValOS Research Hub (citadel-hub.example)",
            url = "https://citadel-hub.example/"
        ),
        EdgeEndpoint(
            id = "builtin_achilles_edge",
            label = "Achilles Edge Trace",
            url = probeTraceUrl
        ),
        EdgeEndpoint(
            id = "builtin_odin_cloud",
            label = "Odin AI Cloud Mesh",
            url = "https://firebase.google.com/"
        ),
        EdgeEndpoint(
            id = "builtin_loki_stream",
            label = "Loki Search & Media Node",
            url = "https://en.wikipedia.org/w/api.php?action=query&meta=siteinfo&format=json"
        ),
        EdgeEndpoint(
            id = "builtin_thor_relay",
            label = "Thor Audio Relay",
            url = "https://ice1.somafm.com/dronezone-128-mp3"
        ),
        EdgeEndpoint(
            id = "builtin_doh_resolver",
            label = "Sovereign DoH Edge",
            url = "https://cloudflare-dns.com/dns-query"
        ),
        // ── SOLANA MAINNET — gateway endpoint
        EdgeEndpoint(
            id = "builtin_solana_mainnet",
            label = "Solana Mainnet-Beta RPC",
            url = "https://api.mainnet-beta.solana.com/health",
            nodeRole = "GATEWAY"
        ),
        // ── DEX aggregator quote — gateway endpoint
        EdgeEndpoint(
            id = "builtin_jupiter_v6",
            label = "ValOS DEX Aggregator Edge",
            url = "https://lite-api.jup.ag/swap/v1/quote?inputMint=So11111111111111111111111111111111111111112&outputMint=EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v&amount=100000000&slippageBps=50",
            nodeRole = "GATEWAY"
        )
    )

    // 3. Ecosystem portals, each linked to a built-in endpoint by endpointId
    data class EcosystemPortal(
        val id: String,
        val endpointId: String,
        val title: String,
        val domain: String,
        val url: String,
        val description: String,
        val badge: String
    )

    /**
     * Each portal's endpointId is a bare string matched against the ids in builtInEndpoints, with
     * no compile-time check, so renaming an endpoint id or mistyping one here leaves the portal
     * unlinked. The mapping is not one-to-one. portal_solscan and portal_incinerator both use
     * builtin_solana_mainnet, so filtering portals by that id yields two. The achilles, odin,
     * loki, thor and doh endpoints yield none. For the first seven portals, url equals the linked
     * endpoint's url. The three Solana portals open a site that differs from the health or quote
     * address their endpoint holds, so the two fields are not interchangeable.
     */
    val ecosystemPortals: List<EcosystemPortal> = listOf(
        EcosystemPortal(
            id = "portal_os",
            endpointId = "builtin_os_valos",
            title = "The Citadel OS",
            domain = "os.citadel-hub.example",
            url = "https://os.citadel-hub.example/",
            description = "Sovereign web desktop shell, Companion & Hive Line",
            badge = "OS"
        ),
        EcosystemPortal(
            id = "portal_walk",
            endpointId = "builtin_walk_valos",
            title = "3D Walk Simulator",
            domain = "os.citadel-hub.example/walk",
            url = "https://os.citadel-hub.example/walk/",
            description = "3D Citadel terrain traversal & 7-satellite telemetry simulation",
            badge = "WALK"
        ),
        EcosystemPortal(
            id = "portal_radio",
            endpointId = "builtin_radio_valos",
            title = "Radio Valhalla",
            domain = "radio.citadel-hub.example",
            url = "https://radio.citadel-hub.example/",
            description = "Global internet radio directory & live stream tracker",
            badge = "RADIO"
        ),
        EcosystemPortal(
            id = "portal_space",
            endpointId = "builtin_space_valos",
            title = "ValOS Space",
            domain = "space.citadel-hub.example",
            url = "https://space.citadel-hub.example/",
            description = "Spatial workstation hub, tools & live gateway",
            badge = "SPACE"
        ),
        EcosystemPortal(
            id = "portal_swap",
            endpointId = "builtin_swap_valos",
            title = "ValOS Swap Portal",
            domain = "swap.citadel-hub.example",
            url = "https://swap.citadel-hub.example/",
            description = "Live ValOS swap interface & Solana liquidity router",
            badge = "SWAP"
        ),
        EcosystemPortal(
            id = "portal_xonk",
            endpointId = "builtin_xonk_valos",
            title = "XONK Metering Portal",
            domain = "xonk.citadel-hub.example",
            url = "https://xonk.citadel-hub.example/",
            description = "XONK Solana token & fail-closed spend cap rail",
            badge = "XONK"
        ),
        EcosystemPortal(
            id = "portal_valos",
            endpointId = "builtin_valos_main",
            title = "ValOS Research & Launchers",
            domain = "citadel-hub.example",
            url = "https://citadel-hub.example/",
            description = "1-Click workstation launchers, research logs & Token Junction",
            badge = "HUB"
        ),
        // ── SOLANA PORTALS ──────────────────────
        EcosystemPortal(
            id = "portal_jup",
            endpointId = "builtin_jupiter_v6",
            title = "Solana DEX Aggregator",
            domain = "jup.ag",
            url = "https://jup.ag/",
            description = "Live Solana DEX swap aggregator & liquidity router",
            badge = "DEX"
        ),
        EcosystemPortal(
            id = "portal_solscan",
            endpointId = "builtin_solana_mainnet",
            title = "Solana Block Explorer",
            domain = "solscan.io",
            url = "https://solscan.io/",
            description = "Live Solana mainnet block, token & wallet explorer",
            badge = "SCAN"
        ),
        EcosystemPortal(
            id = "portal_incinerator",
            endpointId = "builtin_solana_mainnet",
            title = "Rent Reclaim Burn",
            domain = "sol-incinerator.com",
            url = "https://sol-incinerator.com/",
            description = "Reclaim SOL rent by burning empty SPL token accounts",
            badge = "BURN"
        )
    )
}
