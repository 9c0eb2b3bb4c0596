package com.garvezo.phone

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Column widths in dp, by position; each width index used in the row must stay within this list.
 */
private val ENTRY_WIDTHS = listOf(30, 64, 60, 60, 58, 58, 62, 58, 72, 58, 44, 46)

@Composable
private fun EntryDataRow(r: EntryRow, enabled: Boolean, state: String, onCmd: (String) -> Unit) {
    Column {
        Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            EntryCell(0, posName(r.rowKey))
            EntryTradeCell(r.tradeBtn, r.tradeOn)
            EntryCell(2, txt(r.holdMargin)); EntryCell(3, txt(r.resvMargin)); EntryCell(4, txt(r.holdSize)); EntryCell(5, txt(r.resvSize))
            EntryCell(6, txt(r.pnl)); EntryCell(7, txt(r.roi))
            Box(modifier = Modifier.width(ENTRY_WIDTHS[8].dp).padding(2.dp)) { TextButton(onClick = { onCmd("CANCEL_AUTO") }, enabled = enabled) { Text("자동취소") } }
            Box(modifier = Modifier.width(ENTRY_WIDTHS[9].dp).padding(2.dp)) { TextButton(onClick = { onCmd("CANCEL_ALL") }, enabled = enabled) { Text("수동취소") } }
            Box(modifier = Modifier.width(ENTRY_WIDTHS[10].dp).padding(2.dp)) { TextButton(onClick = { onCmd("EDIT") }, enabled = enabled) { Text("수정") } }
        }
        // 부가정보 줄 (예약/잠금/상태)
        val extra = buildString {
            // An explicit false check, so a null resvOk falls through to the user/bot totals
            // instead of reporting failure.
            if (r.resvOk == false) append("예약 조회 안 됨(확인 불가) ")
            else if (r.resvUser != null || r.resvBot != null) append("사용자 ${txt(r.resvUser)} / 자동 ${txt(r.resvBot)} ")
            // A null lock flag counts as unlocked.
            if (r.locked == true) append("· 확인 필요(잠금) ")
            if (state.isNotEmpty()) append("· $state")
        }
        // The extra line is left out when nothing applies; trim drops the trailing space each part
        // appends.
        if (extra.isNotEmpty())
            Text(extra.trim(), modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
                color = Color(if (r.locked == true) 0xFFB00020 else 0xFF555555), fontSize = 11.sp)
        Divider()
    }
}
