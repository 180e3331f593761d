/*
 * Builds the Material3 theme from the palette: one dark color scheme, a shape set and a typography
 * scaled from a pixel size. ValhallaTheme combines the three in MaterialTheme so descendants read
 * them from there.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Roles left out keep darkColorScheme defaults; surfaceContainer and surfaceContainerHigh take
 * translucent glass tones, so components filled with them let underlying content show.
 */
private val ValhallaDarkColorScheme = darkColorScheme(
    primary = NordicCyan,
    onPrimary = ObsidianVoid,
    primaryContainer = NordicCyanContainer,
    onPrimaryContainer = FrostWhite,
    secondary = RuneAmber,
    onSecondary = ObsidianVoid,
    secondaryContainer = RuneAmberContainer,
    onSecondaryContainer = FrostWhite,
    tertiary = EnchantedViolet,
    onTertiary = ObsidianVoid,
    tertiaryContainer = MonolithElevated,
    onTertiaryContainer = FrostWhite,
    background = ObsidianVoid,
    onBackground = FrostWhite,
    surface = CitadelSlate,
    onSurface = FrostWhite,
    surfaceVariant = MonolithSurface,
    onSurfaceVariant = SteelMuted,
    error = CrimsonAlert,
    onError = FrostWhite,
    outline = MonolithBorder,
    outlineVariant = SlateDim,
    surfaceContainer = GlassFrost,
    surfaceContainerHigh = GlassFrostElevated,
    surfaceContainerLow = CitadelSlate,

)

/**
 * medium and large both use 12dp, so components of either size get identical corners.
 */
val ValhallaShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp),
)

@Composable
fun ValhallaTheme(
    textSizePx: Int = 14,
    content: @Composable () -> Unit,
) {
    // Only typography varies with an argument; colors and shapes stay the same for every call.
    val dynamicTypography = valhallaTypographyForScale(textSizePx)

    MaterialTheme(
        colorScheme = ValhallaDarkColorScheme,
        shapes = ValhallaShapes,
        typography = dynamicTypography,
        content = content,
    )
}
