package com.garvezo.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun KvRow2(label: String, a: Item, b: Item) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Only the label carries weight, with fill = false, so it takes just the width its text
        // needs and gives up space to the values first, wrapping to two lines at most.
        Text(label, color = subColor(), fontSize = 14.sp, maxLines = 2,
            modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp))
        // Both values share one inner row so SpaceBetween keeps the pair together at the right
        // edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(a.txt, color = fgColor(a.fg), fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Text("  /  ", color = subColor(), fontSize = 16.sp)
            Text(b.txt, color = fgColor(b.fg), fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

@Composable
private fun KvRow(label: String, v: Item, big: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // This label has no weight or line limit, so a long value can squeeze it.
        Text(label, color = subColor(), fontSize = 14.sp)
        Text(
            v.txt,
            color = fgColor(v.fg),
            fontSize = if (big) 24.sp else 20.sp,
            fontWeight = if (big) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
