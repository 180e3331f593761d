/*
 * Renders the widget: provideGlance loads one ValhallaWidgetSnapshot, then composes
 * ValhallaWidgetContent with it inside GlanceTheme for each responsive size.
 */
package com.example.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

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
        // Load the current state shown by the widget
        val snapshot = ValhallaWidgetStore.loadSnapshot(context)

        provideContent {
            GlanceTheme {
                ValhallaWidgetContent(snapshot)
            }
        }
    }
}
