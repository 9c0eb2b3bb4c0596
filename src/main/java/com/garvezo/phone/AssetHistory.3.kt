package com.garvezo.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Asset change table: a title row with the period summary and a close button,
// then a scrollable grid of column labels and per-day rows built from the JSON data.
@Composable
private fun AssetTableScreen(data: JSONObject, onClose: () -> Unit) {
    val rowsArr = data.optJSONArray("rows")
    // Index rows by trading_day so each axis day is found directly; a repeated trading_day keeps
    // the last row, and a missing "rows" array gives an empty map.
    val rowMap = remember(data) {
        val m = HashMap<String, JSONObject>()
        for (i in 0 until (rowsArr?.length() ?: 0)) {
            val r = rowsArr!!.getJSONObject(i)
            m[r.optString("trading_day")] = r
        }
        m
    }
    val colsArr = data.optJSONArray("columns")
    // The label count sets how many columns every row draws; cells beyond it are never shown.
    val labels = (0 until (colsArr?.length() ?: 0)).map { colsArr!!.getJSONObject(it).optString("label") }
    val axisArr = data.optJSONArray("axis_days")
    // The table lists days in the reverse of the axis_days order.
    val axisDescending = (0 until (axisArr?.length() ?: 0)).map { axisArr!!.getString(it) }.reversed()
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("자산 증감 내역", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                "${data.optString("start_day")} ~ ${data.optString("end_day")} · 기록 ${data.optInt("record_days")}일",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            Button(onClick = onClose) { Text("닫기") }
        }
        Spacer(Modifier.height(6.dp))
        // 가로(열) + 세로(일자행) 동시 스크롤.
        Column(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            // The label row sits outside the vertical scroll, so it stays on top while day rows
            // scroll, yet moves sideways with them.
            Row(
                Modifier.background(MaterialTheme.colorScheme.surfaceVariant),
                verticalAlignment = Alignment.Top,
            ) {
                for ((i, label) in labels.withIndex()) {
                    Text(
                        text = label,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.width(if (i == 0) 170.dp else 130.dp).padding(7.dp),
                    )
                }
            }
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (day in axisDescending) {
                    // An axis day with no matching row still gets a line: the day, "자료 없음" in
                    // every other column, in gray.
                    val row = rowMap[day]
                    val cells = row?.optJSONArray("cells")
                    val fg = row?.optString("fg") ?: "gray"
                    val color = assetColor(fg)
                    Row(verticalAlignment = Alignment.Top) {
                        for (i in labels.indices) {
                            val text = when {
                                i == 0 -> {
                                    val base = day
                                    if (row != null && row.optBoolean("in_progress")) "$base (진행 중)" else base
                                }
                                else -> cells?.optString(i, "자료 없음") ?: "자료 없음"
                            }
                            Text(
                                text = text,
                                fontSize = 12.sp,
                                color = color,
                                softWrap = false,
                                maxLines = 1,
                                modifier = Modifier.width(if (i == 0) 170.dp else 130.dp).padding(7.dp),
                            )
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
        Text(
            text = data.optString("notice"),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
