/*
 * Renders the widget: the composition loads the stored ValhallaWidgetSnapshot again after every
 * save, then composes ValhallaWidgetContent with it inside GlanceTheme for each responsive size.
 */
package com.example.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.example.MainActivity
import com.example.R

class ValhallaWidget : GlanceAppWidget() {

    /**
     * Glance composes the content once per listed size and the host picks the best fit, so the
     * content must lay out well at all three.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            androidx.compose.ui.unit.DpSize(120.dp, 120.dp),
            androidx.compose.ui.unit.DpSize(240.dp, 120.dp),
            androidx.compose.ui.unit.DpSize(300.dp, 180.dp)
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Read inside the composition: each save recomposes a running session with the new
            // snapshot, as updateAll alone does not run provideGlance again.
            val saves by ValhallaWidgetStore.saveCount.collectAsState()
            val snapshot = remember(saves) { ValhallaWidgetStore.loadSnapshot(context) }
            GlanceTheme {
                ValhallaWidgetContent(snapshot)
            }
        }
    }
}

/*
 * Renders a Glance app widget from one ValhallaWidgetSnapshot and picks a compact or an expanded
 * body from the widget's current width. Every text, label and color choice is read from the
 * snapshot, so what the widget shows changes only when it is composed again with a new snapshot.
 * Taps work in two ways. actionStartActivity opens MainActivity with a route string under
 * ROUTE_KEY, and for voice it also puts true under VOICE_KEY. actionRunCallback runs
 * ToggleWidgetRadioAction or SweepWidgetMeshAction. Both layouts offer the same voice, radio and
 * sweep actions. Only the expanded one adds the LOKI link and the status details.
 */
/**
 * Keys are typed: ROUTE_KEY carries String values and VOICE_KEY carries Boolean ones. A reader
 * gets a value back only with a key of the same name and type. Both keys are private, so every
 * route this file sends is one of the literals passed below: CITADEL, ODIN or LOKI.
 */
private val ROUTE_KEY = ActionParameters.Key<String>("valhalla_route")
private val VOICE_KEY = ActionParameters.Key<Boolean>("valhalla_start_voice")

/**
 * These are fixed colors wrapped in ColorProvider so TextStyle can take them, and they do not
 * follow any theme. The internal ones are visible across the module, while the private ones are
 * used only in this file.
 */
internal val TextLight = ColorProvider(Color(0xFFF3F6FF))
internal val TextMuted = ColorProvider(Color(0xFFB5C4E8))
internal val CyanAccent = ColorProvider(Color(0xFF4FD1FF))
/**
 * Amber marks the playing radio and the sweep actions, and emerald marks the idle radio and the
 * mesh summary. Because of this, radio labels switch between these two as isRadioPlaying flips.
 */
private val AmberAccent = ColorProvider(Color(0xFFF6C453))
private val EmeraldAccent = ColorProvider(Color(0xFF34D399))

/**
 * Builds the whole widget tree for one snapshot. It must run inside a Glance composition, because
 * it reads LocalSize from there. Nothing is cached between runs. Each composition reads the
 * snapshot fields again, and the width check alone decides which of the two bodies is emitted.
 */
@Composable
internal fun ValhallaWidgetContent(snapshot: ValhallaWidgetSnapshot) {
    // The width alone picks the layout: 219.dp gives the compact body, and 220.dp or more gives
    // the expanded one. Height is never checked, so a wide but short widget still gets the
    // expanded body with its status tile and 48 dp action bar.
    val size = LocalSize.current
    val isCompact = size.width < 220.dp

    // The 14 dp padding applies on all sides to everything inside, so the rows get the widget
    // width minus 28 dp. For example, a 220 dp wide widget leaves 192 dp for its content.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ImageProvider(R.drawable.widget_glass_bg))
            .padding(14.dp)
    ) {
        // Stacks three parts top to bottom: the header, an 8 dp gap, and exactly one of the two
        // bodies.
        Column(modifier = GlanceModifier.fillMaxSize()) {
            
            // Header Row: App Sigil & Weather
            Row(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .clickable(actionStartActivity<MainActivity>(actionParametersOf(ROUTE_KEY to "CITADEL"))),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The enclosing header Row is a single tap target. A tap on the glyph, the title
                // or the weather label opens MainActivity with route CITADEL and no voice flag.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The contentDescription is the text accessibility services read for this
                    // glyph. The fixed 20 dp size keeps it level with the 12 sp title in a
                    // vertically centered row.
                    Image(
                        provider = ImageProvider(R.drawable.valhalla_glyph),
                        contentDescription = "Valhalla Gateway",
                        modifier = GlanceModifier.size(20.dp)
                    )
                    Spacer(GlanceModifier.width(6.dp))
                    Text(
                        text = "VALHALLA",
                        style = TextStyle(
                            color = TextLight,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                }
                
                // A weighted spacer takes all the width left after the fixed-size children. That
                // pushes the weather label to the right edge. Without it, the label would sit
                // right after the title.
                Spacer(GlanceModifier.defaultWeight())
                
                // Weather label
                Box(
                    modifier = GlanceModifier
                        .background(ImageProvider(R.drawable.widget_tile_bg))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // Joins two snapshot fields with a middle dot. For example, weatherTempLabel
                    // "12°" and weatherCity "Oslo" show as "12° · Oslo". With maxLines set to 1, a
                    // long city name stays on one line.
                    Text(
                        text = "${snapshot.weatherTempLabel} · ${snapshot.weatherCity}",
                        style = TextStyle(color = CyanAccent, fontSize = 11.sp, fontWeight = FontWeight.Medium),
                        maxLines = 1
                    )
                }
            }

            // This gap sits between the header and whichever body follows.
            Spacer(GlanceModifier.height(8.dp))

            // Compact layout for narrow widgets
            if (isCompact) {
                // The compact body has a full-width voice pill on top and, below it, one row with
                // two equal pills for radio and sweep.
                Column(modifier = GlanceModifier.fillMaxSize()) {
                    // Voice Launch Quick Pill
                    Box(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .background(ImageProvider(R.drawable.widget_pill_cyan))
                            .clickable(actionStartActivity<MainActivity>(actionParametersOf(
                                ROUTE_KEY to "ODIN",
                                VOICE_KEY to true
                            )))
                            .padding(horizontal = 10.dp, vertical = 12.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // A tap anywhere on this pill opens MainActivity with route ODIN and
                        // VOICE_KEY true. This is the same pair the expanded Speak button sends.
                        // With companionName "Echo", the text reads "Speak to Echo".
                        Text(
                            text = "Speak to ${snapshot.companionName}",
                            style = TextStyle(
                                color = TextLight,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1
                        )
                    }
                    
                    // This 6 dp gap separates the voice pill from the pill row below it.
                    Spacer(GlanceModifier.height(6.dp))
                    
                    // Both pills use defaultWeight with a 6 dp spacer between them, so they split
                    // the width evenly. At 192 dp of content width, each pill gets (192 - 6) / 2 =
                    // 93 dp.
                    Row(modifier = GlanceModifier.fillMaxWidth()) {
                        // Radio toggle pill
                        Box(
                            modifier = GlanceModifier
                                .defaultWeight()
                                .background(ImageProvider(R.drawable.widget_tile_bg))
                                .clickable(actionRunCallback<ToggleWidgetRadioAction>())
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Text and color both follow isRadioPlaying: true shows "Stop Radio"
                            // in amber, and false shows "Play Radio" in emerald. The tap runs
                            // ToggleWidgetRadioAction in both states. The label changes only once
                            // a snapshot with the flipped flag is rendered.
                            Text(
                                text = if (snapshot.isRadioPlaying) "Stop Radio" else "Play Radio",
                                style = TextStyle(
                                    color = if (snapshot.isRadioPlaying) AmberAccent else EmeraldAccent,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium
                                ),
                                maxLines = 1
                            )
                        }
                        // This spacer keeps the two weighted pills from touching.
                        Spacer(GlanceModifier.width(6.dp))
                        // Sweep Mesh pill
                        Box(
                            modifier = GlanceModifier
                                .defaultWeight()
                                .background(ImageProvider(R.drawable.widget_tile_bg))
                                .clickable(actionRunCallback<SweepWidgetMeshAction>())
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The label is fixed and does not depend on the snapshot. The pill's
                            // tap runs SweepWidgetMeshAction.
                            Text(
                                text = "Sweep",
                                style = TextStyle(
                                    color = AmberAccent,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium
                                ),
                                maxLines = 1
                            )
                        }
                    }
                }
            } 
            // Expanded layout for wider widgets
            else {
                // Mesh status, defense state and radio details
                Row(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .background(ImageProvider(R.drawable.widget_tile_bg))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This weighted column takes the width left over, while the right-hand column
                    // keeps only the width its content needs. A long meshSummary is therefore held
                    // to one line and does not push the XONK and radio lines off the tile.
                    Column(modifier = GlanceModifier.defaultWeight()) {
                        Text(
                            text = snapshot.meshSummary,
                            style = TextStyle(
                                color = EmeraldAccent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1
                        )
                        // Two fields are joined with a middle dot. For example, defenseStatus
                        // "Armed" and updatedTimeLabel "just now" show as "Armed · just now", in
                        // the smaller muted style.
                        Text(
                            text = "${snapshot.defenseStatus} · ${snapshot.updatedTimeLabel}",
                            style = TextStyle(
                                color = TextMuted,
                                fontSize = 10.sp
                            ),
                            maxLines = 1
                        )
                    }
                    
                    // The 8 dp spacer keeps the left texts from running into the right-aligned
                    // column.
                    Spacer(GlanceModifier.width(8.dp))
                    
                    // End alignment gives the two lines a shared right edge even when they differ
                    // in length.
                    Column(horizontalAlignment = Alignment.Horizontal.End) {
                        // The value goes into the string as it is, with no grouping or rounding,
                        // followed by µ. For example, xonkRemainingMicros 1500 shows as "XONK
                        // 1500µ".
                        Text(
                            text = "XONK ${snapshot.xonkRemainingMicros}µ",
                            style = TextStyle(
                                color = AmberAccent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            maxLines = 1
                        )
                        // While playing, this line shows radioStationName after a ♫ sign. While
                        // idle, it shows the fixed "Radio Ready", and the station name is not read
                        // at all.
                        Text(
                            text = if (snapshot.isRadioPlaying) "♫ ${snapshot.radioStationName}" else "Radio Ready",
                            style = TextStyle(
                                color = TextMuted,
                                fontSize = 10.sp
                            ),
                            maxLines = 1
                        )
                    }
                }

                // Below this gap, the action bar holds four equal-weight 48 dp buttons with three
                // 6 dp spacers between them. At a widget width of 300 dp, the content width is 272
                // dp, so each button gets (272 - 18) / 4 = 63.5 dp.
                Spacer(GlanceModifier.height(8.dp))

                // Action bar
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Voice Quick Start button
                    Box(
                        modifier = GlanceModifier
                            .defaultWeight()
                            .height(48.dp)
                            .background(ImageProvider(R.drawable.widget_pill_cyan))
                            .clickable(actionStartActivity<MainActivity>(actionParametersOf(
                                ROUTE_KEY to "ODIN",
                                VOICE_KEY to true
                            )))
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // This button sends the same ODIN route with VOICE_KEY true as the compact
                        // voice pill. Here the label is split into "Speak" in cyan over the
                        // companion name.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = "Speak",
                                style = TextStyle(
                                    color = CyanAccent,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                maxLines = 1
                            )
                            // maxLines 1 keeps a long companionName on a single line, so the fixed
                            // 48 dp height of the button is not exceeded.
                            Text(
                                text = snapshot.companionName,
                                style = TextStyle(
                                    color = TextLight,
                                    fontSize = 10.sp
                                ),
                                maxLines = 1
                            )
                        }
                    }

                    // Each spacer in the bar is 6 dp wide, and there are three of them, so 18 dp
                    // of the row width is taken by gaps.
                    Spacer(GlanceModifier.width(6.dp))

                    // Opens the LOKI route
                    Box(
                        modifier = GlanceModifier
                            .defaultWeight()
                            .height(48.dp)
                            .background(ImageProvider(R.drawable.widget_tile_bg))
                            .clickable(actionStartActivity<MainActivity>(actionParametersOf(
                                ROUTE_KEY to "LOKI"
                            )))
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // This button is the only LOKI entry. It sends only ROUTE_KEY, so
                        // VOICE_KEY is absent from its parameters, unlike the ODIN launches that
                        // set it to true.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The 18 dp icon plus the 10 sp label fit inside the fixed 48 dp
                            // button height, as in the sweep button.
                            Image(
                                provider = ImageProvider(R.drawable.ic_valhalla_conduit),
                                contentDescription = "Conduit",
                                modifier = GlanceModifier.size(18.dp)
                            )
                            Text(
                                text = "Link",
                                style = TextStyle(
                                    color = TextMuted,
                                    fontSize = 10.sp
                                ),
                                maxLines = 1
                            )
                        }
                    }

                    Spacer(GlanceModifier.width(6.dp))

                    // Radio toggle, highlighted while playing
                    Box(
                        modifier = GlanceModifier
                            .defaultWeight()
                            .height(48.dp)
                            .background(
                                ImageProvider(
                                    if (snapshot.isRadioPlaying) R.drawable.widget_pill_amber 
                                    else R.drawable.widget_tile_bg
                                )
                            )
                            .clickable(actionRunCallback<ToggleWidgetRadioAction>())
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Three things follow isRadioPlaying here. The background switches between
                        // widget_pill_amber and widget_tile_bg, the first line reads "Stop" in
                        // amber or "Radio" in emerald, and the second line reads "Live" or
                        // "Stream".
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = if (snapshot.isRadioPlaying) "Stop" else "Radio",
                                style = TextStyle(
                                    color = if (snapshot.isRadioPlaying) AmberAccent else EmeraldAccent,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                maxLines = 1
                            )
                            Text(
                                text = if (snapshot.isRadioPlaying) "Live" else "Stream",
                                style = TextStyle(
                                    color = TextMuted,
                                    fontSize = 10.sp
                                ),
                                maxLines = 1
                            )
                        }
                    }

                    // This spacer separates the radio button from the sweep button at the end of
                    // the bar.
                    Spacer(GlanceModifier.width(6.dp))

                    // Mesh sweep
                    Box(
                        modifier = GlanceModifier
                            .defaultWeight()
                            .height(48.dp)
                            .background(ImageProvider(R.drawable.widget_tile_bg))
                            .clickable(actionRunCallback<SweepWidgetMeshAction>())
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // This button runs the same SweepWidgetMeshAction as the compact Sweep
                        // pill. Only the nexus icon and the muted label style differ from the
                        // compact version.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(
                                provider = ImageProvider(R.drawable.ic_valhalla_nexus),
                                contentDescription = "Nexus",
                                modifier = GlanceModifier.size(18.dp)
                            )
                            Text(
                                text = "Sweep",
                                style = TextStyle(
                                    color = TextMuted,
                                    fontSize = 10.sp
                                ),
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
