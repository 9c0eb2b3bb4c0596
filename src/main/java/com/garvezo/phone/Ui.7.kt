package com.garvezo.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the day's peak and trough row, shrinking the text so it fits the available width.
@Composable
private fun DayHiLoRow(peakPnl: Item, peakRoi: Item, troughPnl: Item, troughRoi: Item) {
    val sub = subColor()
    val label = "당일 최고·최저"
    val ppC = fgColor(peakPnl.fg); val prC = fgColor(peakRoi.fg)
    val tpC = fgColor(troughPnl.fg); val trC = fgColor(troughRoi.fg)
    val ann = buildAnnotatedString {
        withStyle(SpanStyle(color = ppC, fontWeight = FontWeight.Medium)) { append(peakPnl.txt) }
        withStyle(SpanStyle(color = sub)) { append(" / ") }
        withStyle(SpanStyle(color = prC, fontWeight = FontWeight.Medium)) { append(peakRoi.txt) }
        withStyle(SpanStyle(color = sub)) { append("  │  ") }
        withStyle(SpanStyle(color = tpC, fontWeight = FontWeight.Medium)) { append(troughPnl.txt) }
        withStyle(SpanStyle(color = sub)) { append(" / ") }
        withStyle(SpanStyle(color = trC, fontWeight = FontWeight.Medium)) { append(troughRoi.txt) }
    }
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        val tm = rememberTextMeasurer()
        val density = LocalDensity.current
        val gapPx = with(density) { 10.dp.roundToPx() }
        // Keeps a 10dp gap between the label and the values.
        val maxW = constraints.maxWidth - gapPx
        // 값이 잘리지 않도록 폰트 크기를 글자 폭에 맞춰 함께 줄임
        fun widthAt(f: Float): Int {
            // These sizes must match the Text calls below, or the measured width won't be the
            // drawn width.
            val l = tm.measure(AnnotatedString(label), TextStyle(fontSize = (14f * f).sp),
                softWrap = false, maxLines = 1).size.width
            val v = tm.measure(ann, TextStyle(fontSize = (18f * f).sp),
                softWrap = false, maxLines = 1).size.width
            return l + v
        }
        var scale = 1f
        var total = widthAt(scale)
        // Zero or negative room (under 10dp wide) or empty text skips shrinking and keeps full
        // size.
        if (total > maxW && total > 0 && maxW > 0) {
            // Text width is not exactly proportional to font size, so this linear guess (e.g.
            // 500px wide, 400px room gives 0.8, so 14sp becomes 11.2sp and 18sp becomes 14.4sp) is
            // then checked by measuring again.
            scale = maxW.toFloat() / total
            // Shrinks by 3% per try, at most 60 tries (about 0.16 of the first guess); if nothing
            // fits, the last scale is kept.
            for (i in 0 until 60) { if (widthAt(scale) <= maxW) break; scale *= 0.97f }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = TextStyle(color = sub, fontSize = (14f * scale).sp),
                overflow = TextOverflow.Visible, softWrap = false, maxLines = 1)
            Text(ann, style = TextStyle(fontSize = (18f * scale).sp),
                overflow = TextOverflow.Visible, softWrap = false, maxLines = 1)
        }
    }
}
