package com.garvezo.phone

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

// 자산 차트: 자산 축, 캔들, 종가 선, 최고/최저/현재 라벨, 날짜 눈금
private fun drawAssetChart(
    scope: DrawScope,
    days: List<String>,
    viewport: AssetViewport,
    byDay: HashMap<String, JSONObject>,
    grid: Color,
    data: JSONObject,
    line: Color,
    ink: Color,
) {
    with(scope) {
        if (days.isEmpty() || scope.size.width <= 0f || scope.size.height <= 0f) return
        viewport.clamp(days.size)
        val rightAxisWidth = scope.run { 58.dp.toPx() }
        val bottomAxisHeight = scope.run { 20.dp.toPx() }
        val plotW = (scope.size.width - rightAxisWidth).coerceAtLeast(1f)
        val plotH = (scope.size.height - bottomAxisHeight).coerceAtLeast(1f)
        // Start is the floor of the fractional viewport start and end is the rounded start+count,
        // never below start+1, so at least one day is always drawn; e.g. first 2.4, count 10 gives
        // days 2 until 12.
        val startIdx = viewport.first.toInt().coerceIn(0, max(0, days.size - 1))
        val endIdx = (viewport.first + viewport.count).roundToInt().coerceIn(startIdx + 1, days.size)
        val slot = plotW / viewport.count
        var minEq = Double.MAX_VALUE
        var maxEq = -Double.MAX_VALUE
        for (i in startIdx until endIdx) {
            val s = byDay[days[i]] ?: continue
            listOf("peak_equity", "trough_equity", "close_equity", "base_equity", "last_obs_equity").forEach { k ->
                assetNumber(s, k)?.let { minEq = min(minEq, it); maxEq = max(maxEq, it) }
            }
        }
        // The bounds are untouched only when no visible row had any equity field, so a message is
        // drawn instead of a chart.
        if (minEq > maxEq) {
            val bp = android.graphics.Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Compose channels run 0..1 and are scaled to 0..255 for the platform Paint.
                color = android.graphics.Color.argb((ink.alpha * 255f).toInt(), (ink.red * 255f).toInt(), (ink.green * 255f).toInt(), (ink.blue * 255f).toInt())
                textSize = scope.run { 13.sp.toPx() }
                textAlign = android.graphics.Paint.Align.CENTER
            }
            drawContext.canvas.nativeCanvas.drawText("이 구간에는 자산 자료가 없습니다", plotW / 2f, plotH / 2f, bp)
            return
        }
        // A 5% margin keeps the extremes off the plot edges, and the 1.0 floor gives a flat series
        // some height; e.g. 1000..1200 becomes 990..1210.
        val pad = ((maxEq - minEq) * 0.05).coerceAtLeast(1.0)
        minEq -= pad
        maxEq += pad
        val rangeEq = (maxEq - minEq).coerceAtLeast(1e-6)
        // The y axis is inverted, so the padded maximum sits at the top (0) and the minimum at
        // plotH.
        fun yForValue(value: Double): Float = (plotH - ((value - minEq) / rangeEq) * plotH).toFloat()
        // Centres each day in its slot, shifted by the fractional viewport start; e.g. first 2.4,
        // slot 50px puts day 3 at 0.6*50+25 = 55px.
        fun xForSlot(i: Int): Float = (i - viewport.first) * slot + slot / 2f
        val paint = android.graphics.Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.argb((ink.alpha * 255f).toInt(), (ink.red * 255f).toInt(), (ink.green * 255f).toInt(), (ink.blue * 255f).toInt())
            textSize = scope.run { 10.sp.toPx() }
        }
        for (g in 0..4) {
            val y = plotH * g / 4f
            drawLine(grid, Offset(0f, y), Offset(plotW, y), strokeWidth = 1f)
            val value = maxEq - (maxEq - minEq) * g / 4.0
            paint.textAlign = android.graphics.Paint.Align.LEFT
            drawContext.canvas.nativeCanvas.drawText(String.format(Locale.US, "%,.0f", value), plotW + scope.run { 6.dp.toPx() }, y + scope.run { 4.dp.toPx() }, paint)
        }
        val tgBodySlop = scope.run { 1.5.dp.toPx() }
        val tgBodyMax = scope.run { 18.dp.toPx() }
        // The body is 55% of the slot, clamped between 1.5dp and 18dp.
        val tgBodyW = (slot * 0.55f).coerceIn(tgBodySlop, tgBodyMax)
        var prevClosePt: Offset? = null
        for (i in startIdx until endIdx) {
            val row = byDay[days[i]]
            val x = xForSlot(i)
            val peak = assetNumber(row, "peak_equity")
            val trough = assetNumber(row, "trough_equity")
            val dePnl = assetNumber(row, "day_pnl") ?: assetNumber(row, "day_pnl_live") ?: assetNumber(row, "day_pnl_rate") ?: assetNumber(row, "day_pnl_rate_live")
            val col = Color.Red
            val closeEq = assetNumber(row, "close_equity")
            val lastObs = assetNumber(row, "last_obs_equity")
            val linePt = assetLinePoint(closeEq, lastObs, days[i] == data.optString("trading_day"))
            val candleOHLC = assetCandle(assetNumber(row, "base_equity"), peak, trough, linePt?.first)
            if (candleOHLC != null) {
                val (o, hi, lo, c) = candleOHLC
                val wickTop = scope.run { 1.dp.toPx() }
                drawLine(col, Offset(x, yForValue(hi)), Offset(x, yForValue(lo)), strokeWidth = wickTop)
                val bodyTop = min(yForValue(o), yForValue(c))
                val bodyH = abs(yForValue(o) - yForValue(c))
                // A body under 1dp tall is drawn as a line so it does not vanish.
                if (bodyH < scope.run { 1.dp.toPx() }) {
                    drawLine(col, Offset(x - tgBodyW / 2f, bodyTop), Offset(x + tgBodyW / 2f, bodyTop), strokeWidth = scope.run { 1.dp.toPx() })
                } else {
                    drawRect(col, topLeft = Offset(x - tgBodyW / 2f, bodyTop), size = Size(tgBodyW, bodyH))
                }
            } else if (peak != null && trough != null) {
                // 캔들이 없으면 최고-최저 세로선만
                drawLine(col, Offset(x, yForValue(peak)), Offset(x, yForValue(trough)), strokeWidth = scope.run { 1.dp.toPx() })
            }
            // 종가 선 + 점 + 현재(진행 중) 라벨
            if (linePt == null) {
                // Clearing the previous point breaks the close line, so no segment bridges a day
                // without a value.
                prevClosePt = null
                continue
            }
            val (lineEq, isLive) = linePt
            val cy = yForValue(lineEq)
            val closePt = Offset(x, cy)
            prevClosePt?.let { p ->
                val pe = if (isLive) PathEffect.dashPathEffect(floatArrayOf(scope.run { 5.dp.toPx() }, scope.run { 3.dp.toPx() })) else null
                drawLine(line, p, closePt, strokeWidth = scope.run { 2.dp.toPx() }, pathEffect = pe)
            }
            // Dots are drawn only when a slot is wider than 6dp, otherwise they merge together.
            if (slot > scope.run { 6.dp.toPx() }) drawCircle(line, scope.run { 2.dp.toPx() }, closePt)
            if (isLive) {
                paint.textAlign = android.graphics.Paint.Align.RIGHT
                // The right-aligned live label is held at least 90dp from the left edge and 12dp
                // from the top so it stays readable.
                val lx = (x - scope.run { 5.dp.toPx() }).coerceAtLeast(scope.run { 90.dp.toPx() })
                val ly = (cy - scope.run { 8.dp.toPx() }).coerceAtLeast(scope.run { 12.dp.toPx() })
                drawContext.canvas.nativeCanvas.drawText("현재(진행 중)", lx, ly, paint)
            }
            prevClosePt = closePt
        }
        // 구간 최고/최저
        var hiIdx = -1
        var hiV = -Double.MAX_VALUE
        var loIdx = -1
        var loV = Double.MAX_VALUE
        var curVal: Double? = null
        var curIdx = -1
        for (i in startIdx until endIdx) {
            val s = byDay[days[i]] ?: continue
            // A missing peak or trough falls back to the close, so rows without an intraday range
            // still count.
            val peak = assetNumber(s, "peak_equity") ?: assetNumber(s, "close_equity")
            val trough = assetNumber(s, "trough_equity") ?: assetNumber(s, "close_equity")
            if (peak != null && peak > hiV) { hiV = peak; hiIdx = i }
            if (trough != null && trough < loV) { loV = trough; loIdx = i }
        }
        // 현재 값: 구간의 가장 최근 날의 close/last_obs/base
        for (i in endIdx - 1 downTo startIdx) {
            val s = byDay[days[i]]
            val v = s?.let { assetNumber(it, "close_equity") ?: assetNumber(it, "last_obs_equity") ?: assetNumber(it, "base_equity") }
            if (s != null && v != null) {
                curVal = v
                curIdx = i
                break
            }
        }
        fun drawLabel(text: String, cx: Float, cy: Float, argb: Int) {
            paint.color = argb
            paint.textSize = scope.run { 11.sp.toPx() }
            paint.textAlign = android.graphics.Paint.Align.CENTER
            val half = paint.measureText(text) / 2f + scope.run { 2.dp.toPx() }
            // The upper bound is kept at least half so coerceIn never gets an empty range when the
            // label is wider than the plot.
            val lx = cx.coerceIn(half, (plotW - half).coerceAtLeast(half))
            drawContext.canvas.nativeCanvas.drawText(text, lx, cy, paint)
        }
        val inkArgb = android.graphics.Color.argb((ink.alpha * 255f).toInt(), (ink.red * 255f).toInt(), (ink.green * 255f).toInt(), (ink.blue * 255f).toInt())
        if (hiIdx >= 0) {
            val text = "최고 " + String.format(Locale.US, "%,.0f", hiV)
            drawLabel(text, xForSlot(hiIdx), (yForValue(hiV) - scope.run { 7.dp.toPx() }).coerceAtLeast(scope.run { 11.dp.toPx() }), android.graphics.Color.rgb(229, 57, 53))
        }
        if (loIdx >= 0) {
            // 최고는 위 / 최저는 아래
            val text = "최저 " + String.format(Locale.US, "%,.0f", loV)
            drawLabel(text, xForSlot(loIdx), (yForValue(loV) + scope.run { 15.dp.toPx() }).coerceAtMost(plotH - scope.run { 2.dp.toPx() }), android.graphics.Color.rgb(30, 100, 220))
        }
        // 현재 값: 점선 + 라벨
        if (curVal != null && curIdx >= 0) {
            val cy = yForValue(curVal)
            drawLine(line.copy(alpha = 0.55f), Offset(0f, cy), Offset(plotW, cy), strokeWidth = scope.run { 1.dp.toPx() }, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f))
            val yankPeak = assetNumber(byDay[days[curIdx]], "peak_equity")
            val peakY = if (yankPeak != null) yForValue(yankPeak) else cy
            // The label sits above the higher of the day's peak and the current value (smaller y),
            // so it clears the candle.
            val labelY = (min(peakY, cy) - scope.run { 7.dp.toPx() }).coerceAtLeast(scope.run { 11.dp.toPx() })
            drawLabel("현재 " + String.format(Locale.US, "%,.0f", curVal), xForSlot(curIdx), labelY, inkArgb)
        }
        paint.color = inkArgb
        paint.textSize = scope.run { 10.sp.toPx() }
        val span = endIdx - startIdx
        // Gives about seven date labels; e.g. a span of 30 gives a step of 4.
        val step = max(1, span / 7)
        val minLabelGap = scope.run { 42.dp.toPx() }  // 날짜 라벨 최소 간격
        val firstX = xForSlot(startIdx)
        val lastX = xForSlot(endIdx - 1)
        for (i in startIdx until endIdx) {
            val isFirst = i == startIdx
            val isLast = i == endIdx - 1
            if (!isFirst && !isLast) {
                if ((i - startIdx) % step != 0) continue
                // 첫/마지막 라벨과 너무 가까우면 생략
                if (abs(xForSlot(i) - lastX) < minLabelGap) continue
                if (abs(xForSlot(i) - firstX) < minLabelGap) continue
            }
            // The end labels are aligned inward so they stay inside the chart.
            paint.textAlign = when { isFirst -> android.graphics.Paint.Align.LEFT ; isLast -> android.graphics.Paint.Align.RIGHT ; else -> android.graphics.Paint.Align.CENTER }
            drawContext.canvas.nativeCanvas.drawText(days[i].takeLast(5), xForSlot(i), scope.size.height - scope.run { 5.dp.toPx() }, paint)
        }
    }
}
