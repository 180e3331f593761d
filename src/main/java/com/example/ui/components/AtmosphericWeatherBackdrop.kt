/*
 * Paints an animated full-screen sky behind its content, choosing gradient colors, an accent glow,
 * stars, drifting cloud bands and rain, lightning or snow from the mood, day flag, cloud cover and
 * wind of a LiveWeatherState. Three infinite animation phases are read inside the Canvas lambda,
 * and the particle layouts are computed once and remembered. Each frame rescales the fractional
 * particle positions to the current canvas size and shifts them by those phases. Layers are drawn
 * in order (glows, stars, clouds, precipitation, flash), so each later layer paints over the
 * earlier ones.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import com.example.network.LiveWeatherState
import com.example.network.WeatherMood

@Composable
fun AtmosphericWeatherBackdrop(
    weather: LiveWeatherState,
    modifier: Modifier = Modifier
) {
    // One transition drives three clocks with linear easing. driftPhase and fallPhase advance by
    // 1 every 28 s and 3.6 s, and pulsePhase runs from 0 to 2π over 6.4 s so it can go straight
    // into sin and cos; Restart snaps each back to its start value. driftPhase runs to 28 and
    // fallPhase to 400, so at the restart every cloud band and particle has moved a whole number
    // of wraps and stands where it started.
    val infinite = rememberInfiniteTransition(label = "weather_sky")
    val driftPhase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 28f,
        animationSpec = infiniteRepeatable(
            animation = tween(28 * 28_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "drift"
    )
    val fallPhase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 400f,
        animationSpec = infiniteRepeatable(
            animation = tween(400 * 3_600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "fall"
    )
    val pulsePhase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 2f * kotlin.math.PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(6_400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulse"
    )

    // The layout comes from modular arithmetic rather than randomness, so it stays the same across
    // recompositions. For i=1: xFrac = 92/97 ≈ 0.95, yFrac = 52/89·0.62 ≈ 0.36, size = 1.2+2·0.48
    // = 2.16, alpha = 0.42. The 0.62 factor keeps every star in the upper 62% of the height.
    val stars = remember {
        List(56) { i ->
            SkyParticle(
                xFrac = ((i * 73 + 19) % 97) / 97f,
                yFrac = ((i * 41 + 11) % 89) / 89f * 0.62f,
                size = 1.2f + (i * 17 % 5) * 0.48f,
                alpha = 0.28f + (i % 4) * 0.14f,
                speed = 1f,
                phase = i * 0.7f
            )
        }
    }
    // These particles span the full height, and speed (0.7–1.7) scales how far fallPhase moves
    // each one. For i=2: speed 1.2, size 3.1, alpha 0.38.
    val precipParticles = remember {
        List(64) { i ->
            SkyParticle(
                xFrac = ((i * 59 + 7) % 101) / 101f,
                yFrac = ((i * 83 + 23) % 99) / 99f,
                size = 1.5f + (i % 3) * 0.8f,
                alpha = 0.22f + (i % 4) * 0.08f,
                speed = 0.7f + (i % 5) * 0.25f,
                phase = i * 0.45f
            )
        }
    }

    // The four stops run top to bottom in the vertical gradient. This when, orbAccent and
    // cloudAlphaBase all cover every WeatherMood, so a new mood needs a branch in each.
    val skyColors = when (weather.mood) {
        WeatherMood.CLEAR_DAY -> listOf(
            Color(0xFF0A2142), Color(0xFF132E58), Color(0xFF0E1B36), Color(0xFF050814)
        )
        WeatherMood.CLEAR_NIGHT -> listOf(
            Color(0xFF050A1C), Color(0xFF0E1938), Color(0xFF0B142C), Color(0xFF040712)
        )
        WeatherMood.PARTLY_CLOUDY -> if (weather.isDay) {
            listOf(Color(0xFF0D2240), Color(0xFF162C50), Color(0xFF0B152B), Color(0xFF050814))
        } else {
            listOf(Color(0xFF080F24), Color(0xFF121F3E), Color(0xFF0A1328), Color(0xFF050814))
        }
        WeatherMood.CLOUDY, WeatherMood.FOG -> listOf(
            Color(0xFF0C1526), Color(0xFF18253C), Color(0xFF0E182B), Color(0xFF060914)
        )
        WeatherMood.RAIN -> listOf(
            Color(0xFF061122), Color(0xFF10223D), Color(0xFF091426), Color(0xFF040812)
        )
        WeatherMood.STORM -> listOf(
            Color(0xFF050A18), Color(0xFF141836), Color(0xFF0A1024), Color(0xFF040610)
        )
        WeatherMood.SNOW -> listOf(
            Color(0xFF0C1B33), Color(0xFF182E4C), Color(0xFF0E192E), Color(0xFF060A16)
        )
    }

    val orbAccent = when (weather.mood) {
        WeatherMood.CLEAR_DAY -> Color(0xFFF6C453)
        WeatherMood.CLEAR_NIGHT -> Color(0xFF4FD1FF)
        WeatherMood.PARTLY_CLOUDY -> if (weather.isDay) Color(0xFFF2B950) else Color(0xFF7FD4FF)
        WeatherMood.CLOUDY, WeatherMood.FOG, WeatherMood.RAIN -> Color(0xFF64B5F6)
        WeatherMood.STORM -> Color(0xFFA78BFA)
        WeatherMood.SNOW -> Color(0xFFBAE6FD)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(skyColors))
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // Large sky “celestial” orb — sun by day, moon by night, storm/cloud accents in bad weather
            val orbCenter = Offset(w * 0.78f, h * 0.13f)
            // The circle's radius equals the gradient radius, so the glow fades from 0.26 alpha to
            // fully transparent exactly at its edge, with no hard rim.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(orbAccent.copy(alpha = 0.26f), orbAccent.copy(alpha = 0.08f), Color.Transparent),
                    center = orbCenter,
                    radius = w * 0.56f
                ),
                radius = w * 0.56f,
                center = orbCenter
            )
            // pulsePhase·0.5 spans only 0..π, so the sine stays non-negative and the glow center
            // moves from 0.24w to 0.32w and back. That path is continuous when the phase restarts.
            // The rect clips the glow to the top 48% of the height.
            drawRect(
                brush = Brush.radialGradient(
                    listOf(
                        Color(0xFF4FD1FF).copy(alpha = 0.13f),
                        Color(0xFFA78BFA).copy(alpha = 0.06f),
                        Color.Transparent
                    ),
                    center = Offset(w * (0.24f + kotlin.math.sin(pulsePhase * 0.5f) * 0.08f), h * 0.06f),
                    radius = w * 0.85f
                ),
                size = Size(w, h * 0.48f)
            )

            // Stars at night, on clear nights or under partly cloudy skies
            val showStars = !weather.isDay || weather.mood == WeatherMood.CLEAR_NIGHT || weather.mood == WeatherMood.PARTLY_CLOUDY
            // Stars show at night in every mood, but by day only under PARTLY_CLOUDY, where they
            // are dimmed to 45%.
            if (showStars) {
                val starIntensity = if (weather.isDay) 0.45f else 1f
                stars.forEachIndexed { idx, star ->
                    val twinkle = 0.42f + 0.58f * kotlin.math.sin(pulsePhase + star.phase)
                    // twinkle ranges from −0.16 to 1, so the product can go negative, and the
                    // clamp keeps every star faintly visible. Example: alpha 0.70 with twinkle
                    // −0.16 gives −0.11, which is raised to 0.04.
                    val starAlpha = (star.alpha * twinkle * starIntensity).coerceIn(0.04f, 0.82f)
                    val sx = star.xFrac * w
                    val sy = star.yFrac * h
                    // Every seventh star is gold. Every ninth star also gets a cross whose arms
                    // scale with twinkle, and index 0 gets both.
                    val starColor = if (idx % 7 == 0) Color(0xFFF6C453) else Color(0xFFE6F4FF)
                    drawCircle(
                        color = starColor.copy(alpha = starAlpha),
                        radius = star.size,
                        center = Offset(sx, sy)
                    )
                    if (idx % 9 == 0) {
                        val cross = star.size * (2.6f + 1.1f * twinkle)
                        drawLine(starColor.copy(alpha = starAlpha * 0.72f), Offset(sx - cross, sy), Offset(sx + cross, sy), strokeWidth = 1.2f, cap = StrokeCap.Round)
                        drawLine(starColor.copy(alpha = starAlpha * 0.72f), Offset(sx, sy - cross), Offset(sx, sy + cross), strokeWidth = 1.2f, cap = StrokeCap.Round)
                    }
                }
            }

            // Cloud bands drifting horizontally — count follows cloudCoverPct + mood
            val cloudAlphaBase = when (weather.mood) {
                WeatherMood.CLEAR_DAY, WeatherMood.CLEAR_NIGHT -> 0.05f
                WeatherMood.PARTLY_CLOUDY -> 0.11f
                WeatherMood.CLOUDY, WeatherMood.FOG -> 0.16f
                WeatherMood.RAIN, WeatherMood.STORM -> 0.14f
                WeatherMood.SNOW -> 0.10f
            }
            // Five bands are drawn unless the mood is CLEAR_NIGHT with cloud cover of 45% or less,
            // which draws two.
            val cloudBands = if (weather.cloudCoverPct > 45 || weather.mood != WeatherMood.CLEAR_NIGHT) 5 else 2
            repeat(cloudBands) { c ->
                val bandY = h * (0.08f + c * 0.085f)
                val bandW = w * (0.65f + (c % 3) * 0.18f)
                val bandH = h * 0.14f
                // Odd bands move at 0.65 and even bands at 0.4, with a c·0.29 stagger. The value
                // taken mod 1.4, minus 0.2, keeps centers between −0.2w and 1.2w, so bands enter
                // and leave off-screen. Example: c=3 at driftPhase 0.5 gives 1.195 % 1.4 − 0.2 =
                // 0.995, near the right edge.
                val drift = (driftPhase * (0.4f + (c % 2) * 0.25f) + c * 0.29f) % 1.4f - 0.2f
                val cx = drift * w
                drawOval(
                    brush = Brush.radialGradient(
                        listOf(Color(0xFF9EC5E8).copy(alpha = cloudAlphaBase), Color.Transparent),
                        center = Offset(cx, bandY),
                        radius = bandW * 0.5f
                    ),
                    topLeft = Offset(cx - bandW * 0.5f, bandY - bandH * 0.5f),
                    size = Size(bandW, bandH)
                )
            }

            // Precipitation streaks for rain/storm (with lightning flashes in storms); light flakes for snow
            when (weather.mood) {
                WeatherMood.RAIN, WeatherMood.STORM -> {
                    // Wind is clamped to 2–24 before scaling, so the slant stays between 2.8 and
                    // 33.6 px. Each streak's end is pulled left by 45% of it, for example 10 mph →
                    // 14 → 6.3 px.
                    val slant = weather.windMph.coerceIn(2, 24) * 1.4f
                    precipParticles.forEach { p ->
                        val y = ((p.yFrac + fallPhase * p.speed) % 1f) * h
                        val x = ((p.xFrac + fallPhase * 0.12f) % 1f) * w
                        val len = p.speed * 22f
                        drawLine(
                            color = Color(0xFF93C5FD).copy(alpha = p.alpha),
                            start = Offset(x, y),
                            end = Offset(x - slant * 0.45f, y + len),
                            strokeWidth = p.size * 0.75f,
                            cap = StrokeCap.Round
                        )
                    }
                    if (weather.mood == WeatherMood.STORM) {
                        // Only sine values above 0.92 produce a flash, and those are mapped from
                        // 0..1 of their excess. pulsePhase·2.5 spans 5π, which gives three short
                        // flashes per 6.4 s cycle. Example: sin 0.96 → 0.5 → overlay alpha 0.08.
                        val flash = ((kotlin.math.sin(pulsePhase * 2.5f) - 0.92f) / 0.08f).coerceIn(0f, 1f)
                        if (flash > 0f) {
                            drawRect(color = Color(0xFFDBEAFE).copy(alpha = flash * 0.16f))
                        }
                    }
                }
                WeatherMood.SNOW -> {
                    precipParticles.forEach { p ->
                        val y = ((p.yFrac + fallPhase * p.speed * 0.45f) % 1f) * h
                        val swayX = kotlin.math.cos(pulsePhase + p.phase) * 14f
                        val x = (p.xFrac * w + swayX)
                        drawCircle(
                            color = Color(0xFFE0F2FE).copy(alpha = p.alpha * 1.3f),
                            radius = p.size * 1.15f,
                            center = Offset(x, y)
                        )
                    }
                }
                else -> Unit
            }
        }
    }
}
