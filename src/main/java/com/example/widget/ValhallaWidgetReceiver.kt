/*
 * Connects the Valhalla widget to the system's app-widget broadcasts by handing every update to
 * one ValhallaWidget instance.
 */
package com.example.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * The receiver hook for the Valhalla Glance widget.
 */
class ValhallaWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ValhallaWidget()
}
