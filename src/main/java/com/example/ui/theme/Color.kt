/*
 * Defines the app's fixed palette as top-level Compose Color constants, grouped from the darkest
 * backgrounds up to surfaces, translucent overlays, accents and neutrals. Theme.kt maps most of
 * them onto Material3 color roles, so changing a value here restyles every component bound to that
 * role.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── LAYER 1: Near-black base (Global Canvas) ──
val ObsidianVoid = Color(0xFF05070C) // Near-black base

// ── LAYER 2: Dark slate (Layout Shells, Folder Headers) ──
val CitadelSlate = Color(0xFF0A1018) // Dark slate structural shell

// ── LAYER 3: Item Surfaces, Interactive Components ──
val MonolithSurface = Color(0xFF0C131D) // Note item surface
/**
 * Each literal is ARGB with alpha in the top byte, so the FF-prefixed values are fully opaque.
 */
val MonolithElevated = Color(0xFF111A26) // Selected state / active overlap
val MonolithBorder = Color(0xFF23303F) // Outline tone

// ── LAYER 2B: GLASSMORPHISM FROST OVERLAYS ──
val GlassFrost = Color(0xE60C131D) // Glass-pane frost surface
/**
 * Alpha below FF lets these blend with what lies beneath; GlassFrost reuses MonolithSurface's RGB.
 */
val GlassFrostElevated = Color(0xF2111A26) // Active folder glass
val GlassDockSurface = Color(0xF50A1018) // Glass dock overlay
val GlassTopSpecular = Color(0x14EFD9AE) // Specular highlight
val GlassSoftBorder = Color(0x38D7B06A)  // Crisp surface highlights

// ── ACCENT ──
val NordicCyan = Color(0xFFD7B06A) // Accent used for folder titles
val NordicCyanDim = Color(0xFFB08E52) // Dimmer accent for meta labels
val NordicCyanContainer = Color(0xFF1A1508) // Container base tone for interactive surfaces

// ── SUPPORT ACCENT ──
val RuneAmber = Color(0xFFEFD9AE) // Notes badges, action prompts
val RuneAmberContainer = Color(0xFF241C0B) // Amber container surface

// ── ATMOSPHERIC ORBS ──
val WindowOrbRose = Color(0xFFC98B8B) // Rose
/**
 * Same value as NordicCyan, and WindowOrbMint equals EmeraldSignal, yet each pair is edited
 * separately.
 */
val WindowOrbGold = Color(0xFFD7B06A) // Gold
val WindowOrbMint = Color(0xFF86A98F) // Mint

val EnchantedViolet = Color(0xFF8FA3B8) // Action contrasts, checkbox highlights
val EmeraldSignal = Color(0xFF86A98F) // System healthy status, completed bullets
val CrimsonAlert = Color(0xFFE09191) // Error detection

// ── NEUTRAL PALETTE ──
val FrostWhite = Color(0xFFECF1F7) // Light typography
val SteelMuted = Color(0xFF96A3B4) // Soft grey-blue meta info
val SlateDim = Color(0xFF6B7787) // Inactive placeholder text
