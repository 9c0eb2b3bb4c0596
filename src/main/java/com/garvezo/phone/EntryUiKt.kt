package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.ArrayList

// Read and write helpers for the entry screen's state cells, plus the suspending
// loader that fetches the entry list and fills those cells.
private fun readRows(rows: MutableState<List<EntryRow>>) = rows.value

private fun writeRows(rows: MutableState<List<EntryRow>>, v: List<EntryRow>) {
    rows.value = v
}

private fun readHaveRows(haveRows: MutableState<Boolean>) = haveRows.value

private fun writeHaveRows(haveRows: MutableState<Boolean>, v: Boolean) {
    haveRows.value = v
}

internal fun readListOk(listOk: MutableState<Boolean>) = listOk.value

private fun writeListOk(listOk: MutableState<Boolean>, v: Boolean) {
    listOk.value = v
}

private fun readListWhy(listWhy: MutableState<String>) = listWhy.value

private fun writeListWhy(listWhy: MutableState<String>, v: String) {
    listWhy.value = v
}

internal fun readScope(scope: MutableState<String>) = scope.value

private fun writeScope(scope: MutableState<String>, v: String) {
    scope.value = v
}

private fun readWorkerFresh(workerFresh: MutableState<Boolean>) = workerFresh.value

private fun writeWorkerFresh(workerFresh: MutableState<Boolean>, v: Boolean) {
    workerFresh.value = v
}

internal fun readBusy(busy: MutableState<Boolean>) = busy.value

private fun writeBusy(busy: MutableState<Boolean>, v: Boolean) {
    busy.value = v
}

private fun readReqs(reqs: MutableState<Map<String, Triple<String, String, String>>>) =
    reqs.value

private fun writeReqs(
    reqs: MutableState<Map<String, Triple<String, String, String>>>,
    v: Map<String, Triple<String, String, String>>
) {
    reqs.value = v
}

private fun readAsk(ask: MutableState<Triple<String, String, String>?>) = ask.value

internal fun writeAsk(ask: MutableState<Triple<String, String, String>?>, v: Triple<String, String, String>?) {
    ask.value = v
}

internal fun readNote(note: MutableState<String>) = note.value

private fun writeNote(note: MutableState<String>, v: String) {
    note.value = v
}

private fun readEditRow(editRow: MutableState<String?>) = editRow.value

private fun writeEditRow(editRow: MutableState<String?>, v: String?) {
    editRow.value = v
}

private fun readEditQty(editQty: MutableState<String>) = editQty.value

private fun writeEditQty(editQty: MutableState<String>, v: String) {
    editQty.value = v
}

private fun readEditErr(editErr: MutableState<String>) = editErr.value

private fun writeEditErr(editErr: MutableState<String>, v: String) {
    editErr.value = v
}

internal suspend fun entryScreenLoad(
    ctx: Context,
    listOk: MutableState<Boolean>,
    listWhy: MutableState<String>,
    rows: MutableState<List<EntryRow>>,
    haveRows: MutableState<Boolean>,
    scope: MutableState<String>,
    workerFresh: MutableState<Boolean>
) {
    // The network call runs on the IO dispatcher, off the caller's thread.
    val resp = withContext(Dispatchers.IO) { Api.entryList(ctx) }
    val code = resp.first
    val body = resp.second
    // A null body means no usable JSON came back. The message carries the status code, and the
    // earlier rows, haveRows, scope and workerFresh are left as they were, so the old list stays
    // visible.
    if (body == null) {
        writeListOk(listOk, false)
        writeListWhy(listWhy, "연결 실패 ($code)")
        return
    }
    // A body without "ok" counts as a failure. The server's reason is shown, with a fixed message
    // if none is given.
    if (!body.optBoolean("ok", false)) {
        writeListOk(listOk, false)
        writeListWhy(listWhy, body.optString("reason", "조회 불가"))
        return
    }
    val arr = body.optJSONArray("items")
    if (arr == null) {
        writeListOk(listOk, false)
        writeListWhy(listWhy, "items 없음")
        return
    }
    val out = ArrayList<EntryRow>(arr.length())
    for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped silently, so the list can end up shorter
        // than the array.
        val o = arr.optJSONObject(i) ?: continue
        // A missing row_key becomes "". Keys are not checked for duplicates, so several rows can
        // share one.
        out.add(
            EntryRow(
                rowKey = o.optString("row_key", ""),
                btnTxt = jsStr(o, "trade_btn_txt"),
                tradeOn = jsBool(o, "trade_on"),
                holdMarginTxt = jsStr(o, "hold_margin_txt"),
                resvMarginTxt = jsStr(o, "resv_margin_txt"),
                sizeTxt = jsStr(o, "size_txt"),
                resvSizeTxt = jsStr(o, "resv_size_txt"),
                resvUserTxt = jsStr(o, "resv_user_txt"),
                resvBotTxt = jsStr(o, "resv_bot_txt"),
                pnlTxt = jsStr(o, "pnl"),
                roiTxt = jsStr(o, "roi"),
                resvOn = jsBool(o, "resv_ok"),
                rowLocked = jsBool(o, "row_locked")
            )
        )
    }
    // On success, rows and haveRows are written before listOk turns true, so a reader that checks
    // listOk finds the rows already in place.
    writeRows(rows, out)
    writeHaveRows(haveRows, true)
    writeListOk(listOk, true)
    // Clears any earlier failure message so it does not linger after a good load.
    writeListWhy(listWhy, "")
    // slot-level scope — 없으면 "".
    writeScope(scope, body.optString("scope", ""))
    // 워커 스냅샷이 최신인가 — 없으면 false.
    writeWorkerFresh(workerFresh, body.optBoolean("worker_fresh", false))
}
