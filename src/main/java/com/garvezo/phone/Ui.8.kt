package com.garvezo.phone

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun dirLabel(state: String) = when (state) { "PARTIAL" -> "일부 제한"; "ALLOW" -> "진입 허용"; "BLOCKED" -> "진입 제한"; else -> "상태 확인 불가" }
@Composable private fun EntryReasonGroup(title: String, prefix: String, reasons: List<String>, color: Color) {
    // A group whose prefix matches no reason draws nothing, not even its title; the prefix is
    // stripped from each line shown.
    val xs = reasons.filter { it.startsWith(prefix) }; if (xs.isEmpty()) return
    Text(title, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp), color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    xs.forEach { Text("· ${it.removePrefix(prefix)}", color = color, fontSize = 13.sp); Spacer(Modifier.height(3.dp)) }
}


@Composable private fun BtcRateRow(yest: Item, today: Item) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Only the two labels carry weight, so Row measures the values first at full width and the
        // labels share what is left, truncating to one line if needed.
        Text("전일 확정", modifier = Modifier.weight(1f, fill = false), color = subColor(), fontSize = 14.sp, maxLines = 1)
        Spacer(Modifier.width(6.dp)); Text(yest.txt, color = fgColor(yest.fg), fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Text("  ·  ", color = subColor(), fontSize = 16.sp, maxLines = 1); Text("당일 09시", modifier = Modifier.weight(1f, fill = false), color = subColor(), fontSize = 14.sp, maxLines = 1)
        Spacer(Modifier.width(6.dp)); Text(today.txt, color = fgColor(today.fg), fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * A null stat and any unrecognised state share the fallback label, using the same mapping as
 * dirLabel.
 */
@Composable fun entryLabel(es: EntryStat?) = when (es?.state) { "PARTIAL" -> "일부 제한"; "ALLOW" -> "진입 허용"; "BLOCKED" -> "진입 제한"; else -> "상태 확인 불가" }
/**
 * Only the ALLOW colour depends on the dark theme; a null stat or any unrecognised state falls
 * back to gray.
 */
@Composable fun entryColor(es: EntryStat?): Color { val dark = isSystemInDarkTheme(); return when (es?.state) { "PARTIAL" -> warnColor(); "ALLOW" -> if (dark) Color(0xFF3FB950) else Color(0xFF1A7F37); "BLOCKED" -> fgColor("red"); else -> fgColor("gray") } }
