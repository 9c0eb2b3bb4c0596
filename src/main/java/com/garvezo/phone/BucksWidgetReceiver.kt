/*
 * Ties the home-screen widget to periodic refresh work, which is scheduled when the first instance
 * is placed and cancelled when the last one is removed.
 */
package com.garvezo.phone

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class BucksWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Glance renders BucksWidget for each instance this receiver handles.
     */
    override val glanceAppWidget: GlanceAppWidget = BucksWidget()
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        RefreshWorker.schedule(context)   // 放上桌面时起定时刷新
    }
    override fun onDisabled(context: Context) {
        RefreshWorker.cancel(context)     // 全撤走才停
        super.onDisabled(context)
    }
}
