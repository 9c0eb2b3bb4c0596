package com.garvezo.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

@Composable
private fun AssetChart(data: JSONObject, days: List<String>, viewport: AssetViewport, modifier: Modifier = Modifier) {
    val rows = data.optJSONArray("rows")
    // If two rows share a trading_day, the later one wins. Null rows give an empty map.
    val byDay = remember(data) {
        HashMap<String, JSONObject>().also { m ->
            for (i in 0 until (rows?.length() ?: 0)) {
                val o = rows!!.getJSONObject(i)
                m[o.optString("trading_day")] = o
            }
        }
    }
    val ink = MaterialTheme.colorScheme.onSurface
    val grid = MaterialTheme.colorScheme.outlineVariant
    val line = Color(0xFF1C4587)
    val dayCount = days.size
    // This is keyed on the day count so the gesture handler restarts with the current days list.
    val chartModifier = modifier.pointerInput(dayCount) {
        detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
            val w = size.width.toFloat()
            if (w <= 0f) return@detectTransformGestures
            // Zoom around the centroid so the day under the fingers stays in place.
            if (abs(zoom - 1f) > 0.001f) {
                val slotAt = w / viewport.count
                // The day index under the fingers is taken before the count changes. `first` is
                // then solved again so the same index stays under the centroid. For example, with
                // w=300, count=30, first=10 and centroid.x=150, the anchor is 25. A zoom of 2
                // gives count=15, so first=25−7.5=17.5.
                val anchorIdx = viewport.first + centroid.x / slotAt
                viewport.count = viewport.count / zoom
                // The count is clamped before newSlot is taken, so the anchor math uses the count
                // that will be drawn.
                viewport.clamp(days.size)
                val newSlot = w / viewport.count
                viewport.first = anchorIdx - centroid.x / newSlot
            }
            val slot = w / viewport.count
            // Dragging right (positive pan.x) moves the window toward earlier days.
            if (slot > 0f) viewport.first -= pan.x / slot
            viewport.clamp(days.size)
        }
    }
    Canvas(chartModifier) {
        if (days.isEmpty()) return@Canvas
        val pad = 42f
        val top = 14f
        val bottom = size.height - 22f
        val left = 4f
        val right = size.width - 4f
        val usable = right - left
        val slot = usable / viewport.count
        val slotStart = floor(viewport.first).toInt().coerceIn(0, days.size - 1)
        // ceil keeps a partly visible last day in view. The coerce keeps slotEnd ≥ slotStart and
        // inside days.
        val slotEnd = ceil(viewport.first + viewport.count).toInt().coerceIn(slotStart, days.size - 1)
        // The range starts at 0..1, so zero is always inside it and maxY−minY is at least 1. Flat
        // or missing data never divides by zero.
        var maxY = 1.0
        var minY = 0.0
        fun checkMax(v: Double) { if (v > maxY) maxY = v }
        fun checkMin(v: Double) { if (v < minY) minY = v }
        for (i in slotStart..slotEnd) {
            val row = byDay[days[i]] ?: continue
            checkMax(row.optDouble("total_value_usd", 0.0))
            checkMax(row.optDouble("copytrading_value_usd", 0.0))
            checkMin(row.optDouble("copytrading_pnl_cum_usd", 0.0))
            checkMax(row.optDouble("deribit_value_usd", 0.0))
            checkMax(row.optDouble("deribit_pnl_cum_usd", 0.0))
            checkMin(row.optDouble("deribit_pnl_cum_usd", 0.0))
            checkMax(row.optDouble("yield_total_cum_usd", 0.0))
            checkMin(row.optDouble("yield_total_cum_usd", 0.0))
        }
        val denom = max(1.0, maxY - minY)
        // The +0.5 centres each point in its slot.
        fun x(i: Int) = left + ((i - viewport.first + 0.5) * slot).toFloat()
        fun y(v: Double) = (bottom - ((v - minY) / denom * (bottom - top))).toFloat()

        val fmt = DecimalFormatSymbols(Locale.US).let { s -> DecimalFormat("0.#", s) }
        for (i in 0..3) {
            val gy = top + (bottom - top) * i / 3f
            drawLine(grid.copy(alpha = 0.38f), Offset(left, gy), Offset(right, gy), 1f)
            drawIntoCanvas { canvas ->
                val paint = Paint().asFrameworkPaint().apply {
                    color = ink.copy(alpha = 0.62f).toArgb()
                    textSize = 24f
                }
                canvas.nativeCanvas.drawText((maxY - denom * i / 3.0).asDollar(fmt), 4f, gy - 5f, paint)
            }
        }

        // This is true only when minY is below zero, and then a zero baseline is drawn.
        if (denom > maxY + 0.001) {
            drawLine(ink.copy(alpha = 0.3f), Offset(left, y(0.0)), Offset(right, y(0.0)), 1f)
        }

        fun drawSeries(key: String, color: Color, stroke: Float) {
            val path = Path()
            var started = false
            for (i in slotStart..slotEnd) {
                // Days without a row are skipped, and the line joins across the gap.
                val row = byDay[days[i]] ?: continue
                val px = x(i)
                val py = y(row.optDouble(key, 0.0))
                if (!started) {
                    path.moveTo(px, py)
                    started = true
                } else {
                    path.lineTo(px, py)
                }
            }
            drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }

        drawSeries("total_value_usd", ink, 4.6f)
        drawSeries("copytrading_value_usd", Color(0xFFFF8F00), 2.8f)
        drawSeries("copytrading_pnl_cum_usd", Color(0xFF00897B), 2.5f)
        drawSeries("deribit_value_usd", Color(0xFFFBC02D), 2.8f)
        drawSeries("deribit_pnl_cum_usd", Color(0xFFE65100), 2.5f)
        drawSeries("yield_total_cum_usd", line, 4f)

        // The set drops repeated indices. For slotStart=0 and slotEnd=2, k*2/5 gives 0,0,0,1,1,2,
        // so only three labels are drawn.
        val labelSet = HashSet<Int>().apply {
            add(slotStart); add(slotEnd)
            for (k in 0..5) add(slotStart + (slotEnd - slotStart) * k / 5)
        }
        for (i in labelSet) {
            if (i !in days.indices) continue
            drawIntoCanvas { canvas ->
                val paint = Paint().asFrameworkPaint().apply {
                    color = ink.copy(alpha = 0.72f).toArgb()
                    textSize = 24f
                    textAlign = android.graphics.Paint.Align.CENTER
                }
                canvas.nativeCanvas.drawText(
                    days[i].substring(5).replace("-", "/"), x(i), size.height - 5f, paint,
                )
            }
        }
    }
}
