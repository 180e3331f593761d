/*
 * Holds the app's font families, loaded from res/font, and builds the Material3 typography for a
 * chosen base text size. Every style of the Material3 defaults keeps its weight and spacing, takes
 * one of the app's families, and has its size and line height scaled by textSizePx / 14, so 14 px
 * gives the default sizes and 18 px makes every style 9/7 as large.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/** Inter, used for titles and body text. */
val InterFontFamily = FontFamily(Font(R.font.inter))

/** Space Grotesk, used for display and headline styles. */
val SpaceGroteskFontFamily = FontFamily(Font(R.font.space_grotesk))

/** JetBrains Mono, used for labels (chips, badges, telemetry lines). */
val JetBrainsMonoFontFamily = FontFamily(Font(R.font.jetbrains_mono))

/** Outfit, used for rounded call-to-action text such as the feed's "My Feed" button. */
val OutfitFontFamily = FontFamily(Font(R.font.outfit))

/**
 * Builds the typography for a base text size in px; 14 is the Material3 default body size.
 */
fun valhallaTypographyForScale(textSizePx: Int): Typography {
    val scale = textSizePx / 14f
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.scaled(SpaceGroteskFontFamily, scale),
        displayMedium = base.displayMedium.scaled(SpaceGroteskFontFamily, scale),
        displaySmall = base.displaySmall.scaled(SpaceGroteskFontFamily, scale),
        headlineLarge = base.headlineLarge.scaled(SpaceGroteskFontFamily, scale),
        headlineMedium = base.headlineMedium.scaled(SpaceGroteskFontFamily, scale),
        headlineSmall = base.headlineSmall.scaled(SpaceGroteskFontFamily, scale),
        titleLarge = base.titleLarge.scaled(InterFontFamily, scale),
        titleMedium = base.titleMedium.scaled(InterFontFamily, scale),
        titleSmall = base.titleSmall.scaled(InterFontFamily, scale),
        bodyLarge = base.bodyLarge.scaled(InterFontFamily, scale),
        bodyMedium = base.bodyMedium.scaled(InterFontFamily, scale),
        bodySmall = base.bodySmall.scaled(InterFontFamily, scale),
        labelLarge = base.labelLarge.scaled(JetBrainsMonoFontFamily, scale),
        labelMedium = base.labelMedium.scaled(JetBrainsMonoFontFamily, scale),
        labelSmall = base.labelSmall.scaled(JetBrainsMonoFontFamily, scale),
    )
}

// Gives a style the family and multiplies its font size and line height by scale.
private fun TextStyle.scaled(family: FontFamily, scale: Float): TextStyle = copy(
    fontFamily = family,
    fontSize = fontSize * scale,
    lineHeight = lineHeight * scale,
)
