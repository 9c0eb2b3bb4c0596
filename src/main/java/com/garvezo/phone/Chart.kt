/*
 * Draws a candlestick chart whose visible window is a fractional bar range held in a shared
 * viewport, plus a legend row for the moving-average lines. The gesture handler changes
 * viewport.first and viewport.count, and the Canvas reads and clamps the same viewport on every
 * draw before picking the index slice to render. Each draw takes the price range from the visible
 * bars and MA values, pads it, and maps prices through yOf and bar indexes through xOf. It then
 * paints the grid, candles, volume bars, MA paths, the current-price line and the axis labels
 * built by the format helpers.
 */
package com.garvezo.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// 가로 줌·패닝 가능한 캔들 차트, KST 시간축, MA 선 + 범례.
// 줌은 "화면에 보이는 바 개수(count)"로 표현: 100 = 기본, 499 = 최대.
const val CHART_DEFAULT_VISIBLE = 100
const val CHART_MAX_VISIBLE = 499

/**
 * Time labels are converted to this zone, so they show Seoul local time whatever the device zone
 * is.
 */
private val KST: ZoneId = ZoneId.of("Asia/Seoul")
private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val MD: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd")

@Composable
fun CandleChart(bars: List<Kline>, tf: Tf, maLines: List<MaLine>,
                viewport: ChartViewport, modifier: Modifier = Modifier) {
    // Colours follow the system dark theme; the grid and axis-text colours are ARGB literals
    // picked per theme.
    val dark = isSystemInDarkTheme()
    val up = if (dark) Pal.upD else Pal.upL
    val dn = if (dark) Pal.dnD else Pal.dnL
    val grid = Color(if (dark) 0x22FFFFFF else 0x14000000)
    val axisTxt = Color(if (dark) 0xFFBDBDBD else 0xFF616161)
    val tm = rememberTextMeasurer()
    val lblStyle = TextStyle(color = axisTxt, fontSize = 10.sp)

    // 제스처 블록은 viewport/bars가 바뀔 때 새로 만들고, pointerInput은 tf와 바 개수를 키로 재시작한다.
    // 핀치 줌은 중심점 아래의 바 인덱스를 유지하고, 패닝은 가로 이동량을 바 단위로 환산한다.
    val gestureBlock: suspend PointerInputScope.() -> Unit = remember(viewport, bars) {
        {
            // Each transform event gives the centroid, the pan and the zoom factor; the rotation
            // argument is ignored.
            detectTransformGestures { centroid, pan, zoom, _ ->
                val w = size.width.toFloat()
                // Width is zero before layout, and the slot divisions below would then divide by
                // zero.
                if (w <= 0f) return@detectTransformGestures
                // A zoom factor within 0.001 of 1 is treated as a plain pan, so dragging does not
                // re-anchor the view.
                if (abs(zoom - 1f) > 0.001f) {
                    val slot = w / viewport.count
                    val idxAtCentroid = viewport.first + centroid.x / slot
                    // Spreading the fingers gives zoom > 1, which divides count and shows fewer,
                    // wider bars.
                    viewport.count = viewport.count / zoom
                    // Clamps before zoomedSlot is computed so the anchor uses the count actually kept,
                    // not the raw zoomed one.
                    viewport.clamp(bars.size)
                    val zoomedSlot = w / viewport.count
                    // Re-anchors so the bar under the fingers stays put: w=1000, count=100,
                    // first=50, centroid.x=300 gives index 80; zoom 2 makes count 50, zoomedSlot=20,
                    // and first=80-15=65.
                    viewport.first = idxAtCentroid - centroid.x / zoomedSlot
                }
                // The pan slot is recomputed after any zoom so the drag is converted with the new
                // bar width; a positive pan.x lowers first and reveals earlier bars.
                val panSlot = w / viewport.count
                if (panSlot > 0f) {
                    viewport.first = viewport.first - pan.x / panSlot
                }
                viewport.clamp(bars.size)
            }
        }
    }

    Canvas(modifier.pointerInput(tf, bars.size, gestureBlock)) {
        // Returning on empty bars also protects the bars.last() call further down.
        if (bars.isEmpty() || size.width <= 0f || size.height <= 0f) return@Canvas
        // Clamps again on each draw because the bar count may have changed since the last gesture.
        viewport.clamp(bars.size)

        // The right and bottom gutters are reserved for the labels; w and chartH are the plot area
        // left over.
        val rightAxis = 58.dp.toPx()
        val bottomAxis = 20.dp.toPx()
        val sep = 6.dp.toPx()
        val w = (size.width - rightAxis).coerceAtLeast(1f)
        val chartH = (size.height - bottomAxis - sep).coerceAtLeast(1f)
        // The price pane takes 68% and the volume pane 32% of chartH, with sep between them.
        val priceH = chartH * 0.68f
        val volTop = priceH + sep
        val volH = chartH * 0.32f

        val n = bars.size
        // i0 is the floor of first and i1 is the rounded end, kept between i0+1 and n: first=10.4
        // and count=50 give i0=10 and i1=60.
        val i0 = viewport.first.toInt().coerceIn(0, max(0, n - 1))
        val i1 = (viewport.first + viewport.count).roundToInt().coerceIn(i0 + 1, bars.size)
        // The slot uses the fractional count, so bars at the edges can be partly cut off.
        val slot = w / viewport.count

        var lo = Float.MAX_VALUE
        var hi = -Float.MAX_VALUE
        for (i in i0 until i1) {
            lo = min(lo, bars[i].low); hi = max(hi, bars[i].high)
        }
        for (m in maLines) {
            for (i in i0 until i1) {
                // getOrNull lets an MA array be shorter than bars, and NaN entries are skipped.
                val v = m.v.getOrNull(i)
                if (v != null && !v.isNaN()) { lo = min(lo, v); hi = max(hi, v) }
            }
        }
        // Guards the case where no value updated lo and hi.
        if (lo > hi) return@Canvas
        // Pads by 4% of the range, with a floor so a flat range still has height: lo=100 and
        // hi=110 give pad=max(0.4, 0.065)=0.4, so the axis runs 99.6 to 110.4.
        val pad = ((hi - lo) * 0.04f).coerceAtLeast(0.0005f * hi + 0.01f)
        lo -= pad; hi += pad
        val span = (hi - lo).coerceAtLeast(1e-6f)
        var vMax = 0f
        for (i in i0 until i1) vMax = max(vMax, bars[i].volume)
        // When every visible volume is zero, vMax becomes 1 so the volume scaling never divides by
        // zero.
        if (vMax <= 0f) vMax = 1f

        // yOf is inverted, putting hi at y=0 and lo at priceH; xOf centres bar i in its slot
        // relative to the fractional first.
        fun yOf(p: Float) = priceH - ((p - lo) / span) * priceH
        fun xOf(i: Int) = (i - viewport.first) * slot + slot / 2f

        // 가격 그리드 + 우측 가격 라벨
        for (g in 0..4) {
            val y = g * priceH / 4f
            drawLine(grid, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
            // Each label price is the value yOf maps to that grid line's y.
            val p = hi - span * g / 4f
            val r = tm.measure(AnnotatedString(fmtPrice(p)), lblStyle)
            drawText(r, topLeft = Offset(4.dp.toPx() + w, y - r.size.height / 2f))
        }
        // 거래량 영역 경계 + 우측 거래량 라벨
        drawLine(grid, Offset(0f, volTop), Offset(w, volTop), strokeWidth = 1f)
        drawLine(grid, Offset(0f, volTop + volH), Offset(w, volTop + volH), strokeWidth = 1f)
        run {
            val r = tm.measure(AnnotatedString(fmtVol(vMax)), lblStyle)
            drawText(r, topLeft = Offset(w + 4.dp.toPx(), volTop))
        }

        // Bodies take 68% of the slot and wicks 14%, and neither gets thinner than 1px when zoomed
        // far out.
        val candleW = max(1f, slot * 0.68f)
        val wickW = max(1f, slot * 0.14f)
        for (i in i0 until i1) {
            val b = bars[i]
            // A bar whose close equals its open is drawn in the up colour.
            val col = if (b.close >= b.open) up else dn
            val x = xOf(i)
            // 심지
            drawLine(col, Offset(x, yOf(b.high)), Offset(x, yOf(b.low)), strokeWidth = wickW)
            // 몸통
            val top = yOf(max(b.open, b.close)); val bottom = yOf(min(b.open, b.close))
            // The body is at least 1px tall, so a bar with open equal to close still shows.
            drawRect(col, Offset(x - candleW / 2f, top), Size(candleW, max(1f, bottom - top)))
            // 거래량 막대
            val vh = (b.volume / vMax * volH).coerceAtLeast(0f)
            drawRect(col.copy(alpha = 0.75f),
                Offset(x - candleW / 2f, volTop + volH - vh), Size(candleW, vh))
        }

        // MA 선(가시 구간)
        for (m in maLines) {
            val path = Path()
            var started = false
            for (i in i0 until i1) {
                val v = m.v.getOrNull(i)
                // A missing or NaN value ends the current segment, and the next valid point starts
                // a new one with moveTo.
                if (v == null || v.isNaN()) { started = false; continue }
                val x = xOf(i); val y = yOf(v)
                if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
            }
            drawPath(path, m.color, style = Stroke(width = 1.8.dp.toPx()))
        }

        // 현재가 라인 — 마지막 캔들의 종가. 우측 끝까지 보일 때만 표시.
        val last = bars.last()
        // Draws only when the window reaches within half a bar of the data's end: n=200,
        // first=100.2 and count=99.4 give 199.6 ≥ 199.5.
        if (viewport.first + viewport.count >= bars.size - 0.5f) {
            val yL = yOf(last.close)
            // Skips the line when the last close maps outside the price pane.
            if (yL in 0f..priceH) {
                val col = if (last.close >= last.open) up else dn
                drawLine(col, Offset(0f, yL), Offset(w, yL), strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)))
                val r = tm.measure(AnnotatedString(fmtPrice(last.close)),
                    lblStyle.copy(color = col, fontSize = 11.sp))
                drawText(r, topLeft = Offset(w + 4.dp.toPx(), yL - r.size.height / 2f))
            }
        }

        // 시간축 라벨 4개 — 보이는 슬라이스 안에서 고르게 (KST)
        val axisY = priceH + sep + volH + 3.dp.toPx()
        val visibleBars = i1 - i0
        if (visibleBars > 0) {
            for (k in 0..3) {
                // k runs 0..3, so the labels always include the first and last visible bars;
                // visibleBars=100 gives offsets 0, 33, 66, 99.
                val idx = i0 + (visibleBars - 1) * k / 3
                val txt = fmtTime(bars[idx].openTime, tf)
                val r = tm.measure(AnnotatedString(txt), lblStyle)
                val x = xOf(idx) - r.size.width / 2f
                // Labels are clamped horizontally so the edge labels are not drawn past the plot
                // width.
                drawText(r, topLeft = Offset(x.coerceIn(0f, w - r.size.width), axisY))
            }
        }
    }
}

@Composable
fun ChartLegend(maLines: List<MaLine>, modifier: Modifier = Modifier) {
    // FlowRow wraps the legend entries onto extra rows when they do not fit across the width.
    FlowRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        for (m in maLines) {
            Canvas(Modifier.width(14.dp).height(3.dp)) { drawRect(m.color) }
            Spacer(Modifier.width(4.dp))
            // Each entry is a 14×3dp colour swatch followed by the line's name and period in the
            // same colour.
            Text("${m.name}${m.period}", color = m.color, fontSize = 11.sp)
            Spacer(Modifier.width(12.dp))
        }
    }
}

private fun fmtTime(ms: Long, tf: Tf): String {
    val z = Instant.ofEpochMilli(ms).atZone(KST)
    // The D1 timeframe shows month/day; every other timeframe shows hour:minute.
    return (if (tf == Tf.D1) MD else HM).format(z)
}

/**
 * 12345.6 gives "12,346", 45.67 gives "45.7" and 0.12345 gives "0.1235".
 */
private fun fmtPrice(p: Float): String = when {
    p >= 1000f -> "%,.0f".format(p)
    p >= 10f -> "%,.1f".format(p)
    else -> "%.4f".format(p)
}

/**
 * 1,500,000 gives "1.5M", 2,340 gives "2.3K" and 950 gives "950".
 */
private fun fmtVol(v: Float): String = when {
    v >= 1_000_000f -> "%.1fM".format(v / 1_000_000f)
    v >= 1_000f -> "%.1fK".format(v / 1_000f)
    else -> "%.0f".format(v)
}
