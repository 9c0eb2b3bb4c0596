package com.garvezo.phone

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file holds one part of the entry screen: the reset-all action that
// re-requests every unlocked row, plus the header row and the table cells.
// Listed members used here, declared in other parts:
//   private val ENTRY_HEADERS: List<String>
//   private fun entryScreenRows(rowsDelegate: MutableState<List<EntryRow>>): List<EntryRow>
//   private fun entryScreenBusy(busyDelegate: MutableState<Boolean>): Boolean
//   private fun setEntryScreenBusy(busyDelegate: MutableState<Boolean>, value: Boolean)
//   private fun entryScreenReqs(reqsDelegate: MutableState<Map<String, Triple<String, String, String>>>): Map<String, Triple<String, String, String>>
//   private fun setEntryScreenReqs(reqsDelegate: MutableState<Map<String, Triple<String, String, String>>>, map: Map<String, Triple<String, String, String>>)
//   private fun setEntryScreenNote(noteDelegate: MutableState<String>, s: String)

private val ENTRY_WIDTHS = listOf<Int>(
    160,
    120,
    110,
    70,
    100,
    90,
    260,
    260,
    110,
)

private fun entryScreenResetAll(
    scopeUi: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    reqsDelegate: MutableState<Map<String, Triple<String, String, String>>>,
    rowsDelegate: MutableState<List<EntryRow>>,
    ctx: Context,
    scopeDelegate: MutableState<String>,
    noteDelegate: MutableState<String>,
) {
    // Drops the call while a run is in progress, so two resets never overlap.
    if (entryScreenBusy(busyDelegate)) return
    setEntryScreenBusy(busyDelegate, true)
    scopeUi.launch {
        var n = 0
        // Starts from a copy of the current requests, so rows that fail or are locked keep their
        // earlier entry and only successful rows are replaced.
        val add = HashMap<String, Triple<String, String, String>>(entryScreenReqs(reqsDelegate))
        for (r in entryScreenRows(rowsDelegate)) {
            // A null lock is treated as unlocked.
            if (r.locked != true) {
                // The id carries the time in whole seconds, so two resets of the same row within
                // one second get the same id.
                val rid = "RESET-${r.rowKey}-${System.currentTimeMillis() / 1000L}"
                // Rows are sent one after another on the IO dispatcher; the loop waits for each
                // reply.
                val (code, b) = withContext(Dispatchers.IO) { entryResetRequest(ctx, rid, r, scopeDelegate) }
                // Only a 200 with a body counts toward n.
                if (code == 200 && b != null) {
                    add[r.rowKey] = Triple(rid, b.optString("state_label", "접수"), "")
                    n += 1
                }
            }
        }
        // The map is published once, after every row is done, not row by row.
        setEntryScreenReqs(reqsDelegate, add)
        // 이 액션은 '접수'만 만든다 — 완료/승인 단정 금지.
        setEntryScreenNote(noteDelegate, "리셋 요청 ${n}행 접수 — 취소가 확정된 뒤 재예약합니다 (접수 ≠ 완료)")
        setEntryScreenBusy(busyDelegate, false)
    }
}

@Composable
private fun EntryHeaderRow() {
    Row(modifier = Modifier.padding(horizontal = 8.dp),horizontalArrangement = Arrangement.Start,verticalAlignment = Alignment.Top) {
        // Widths are indexed by header position, so there must be no more headers than widths.
        ENTRY_HEADERS.forEachIndexed { i, h ->
            Text(h, modifier=Modifier.width(ENTRY_WIDTHS[i].dp).padding(4.dp), fontSize=12.sp, fontWeight= FontWeight.Bold)
        }
    }
    Divider()
}

@Composable
private fun EntryTradeCell(btn: String?, on: Boolean?) {
    val label = when {
        // A non-empty button text overrides the on/off label.
        !btn.isNullOrEmpty() -> btn
        on == true -> "중지"
        on == false -> "시작"
        else -> "확인 불가"
    }
    val weight = if (on == true) FontWeight.Bold else FontWeight.Normal
    val c = when {
        on == true -> Color(0xFFB00020)
        on == false -> Color(0xFF555555)
        else -> Color(0xFF999999)
    }
    Text(label, modifier=Modifier.width(ENTRY_WIDTHS[1].dp).padding(4.dp), color=c, fontSize=12.sp, fontWeight=weight)
}

@Composable
private fun EntryCell(i: Int, s: String) {
    Text(s, modifier= Modifier.width(ENTRY_WIDTHS[i].dp).padding(4.dp), fontSize=12.sp)
}
