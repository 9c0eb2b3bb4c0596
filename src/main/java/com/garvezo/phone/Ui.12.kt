package com.garvezo.phone

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

private fun getTf(tfDelegate: MutableState<Tf>): Tf {
    return tfDelegate.value
}

private fun setTf(tfDelegate: MutableState<Tf>, tf: Tf) {
    tfDelegate.value = tf
}

private fun getBars(barsDelegate: MutableState<List<Kline>>): List<Kline> {
    return barsDelegate.value
}

private fun setBars(barsDelegate: MutableState<List<Kline>>, list: List<Kline>) {
    barsDelegate.value = list
}

private fun getNote(noteDelegate: MutableState<String>): String {
    return noteDelegate.value
}

private fun setNote(noteDelegate: MutableState<String>, s: String) {
    noteDelegate.value = s
}

private fun getFeedState(feedStateDelegate: MutableState<Market.FeedState>): Market.FeedState {
    return feedStateDelegate.value
}

private fun setFeedState(feedStateDelegate: MutableState<Market.FeedState>, state: Market.FeedState) {
    feedStateDelegate.value = state
}

private fun getFeedNote(feedNoteDelegate: MutableState<String?>): String? {
    return feedNoteDelegate.value
}

private fun setFeedNote(feedNoteDelegate: MutableState<String?>, s: String?) {
    feedNoteDelegate.value = s
}

private fun getLastWsMs(lastWsMsDelegate: MutableState<Long>): Long {
    return lastWsMsDelegate.value
}

private fun setLastWsMs(lastWsMsDelegate: MutableState<Long>, l: Long) {
    lastWsMsDelegate.value = l
}

private fun getMissing(missingDelegate: MutableState<Int>): Int {
    return missingDelegate.value
}

private fun setMissing(missingDelegate: MutableState<Int>, i: Int) {
    missingDelegate.value = i
}

private fun getNowMs(nowMsDelegate: MutableState<Long>): Long {
    return nowMsDelegate.value
}

private fun setNowMs(nowMsDelegate: MutableState<Long>, l: Long) {
    nowMsDelegate.value = l
}

private fun getShowSet(showSetDelegate: MutableState<Boolean>): Boolean {
    return showSetDelegate.value
}

private fun setShowSet(showSetDelegate: MutableState<Boolean>, z: Boolean) {
    showSetDelegate.value = z
}

private fun getPeriods(periodsDelegate: MutableState<IntArray>): IntArray {
    return periodsDelegate.value
}

private fun setPeriods(periodsDelegate: MutableState<IntArray>, `is`: IntArray) {
    periodsDelegate.value = `is`
}

private fun getVwmaOn(vwmaOnDelegate: MutableState<Boolean>): Boolean {
    return vwmaOnDelegate.value
}

private fun setVwmaOn(vwmaOnDelegate: MutableState<Boolean>, z: Boolean) {
    vwmaOnDelegate.value = z
}

private fun getVpInit(vpInitDelegate: MutableState<Boolean>): Boolean {
    return vpInitDelegate.value
}

private fun setVpInit(vpInitDelegate: MutableState<Boolean>, z: Boolean) {
    vpInitDelegate.value = z
}

private fun getGapStuck(gapStuckDelegate: MutableState<Boolean>): Boolean {
    return gapStuckDelegate.value
}

private fun setGapStuck(gapStuckDelegate: MutableState<Boolean>, z: Boolean) {
    gapStuckDelegate.value = z
}

private fun getStaleStuck(staleStuckDelegate: MutableState<Boolean>): Boolean {
    return staleStuckDelegate.value
}

private fun setStaleStuck(staleStuckDelegate: MutableState<Boolean>, z: Boolean) {
    staleStuckDelegate.value = z
}

// Merges incoming bars, caches them per timeframe and keeps the viewport pinned to the end.
private fun chartScreenApplyBars(viewport: ChartViewport, barsDelegate: MutableState<List<Kline>>, tfDelegate: MutableState<Tf>, missingDelegate: MutableState<Int>, vpInitDelegate: MutableState<Boolean>, incoming: List<Kline>) {
    // The size before merging is kept so followIfAtEnd can tell whether the viewport sat at the
    // old last bar and should move to the new one.
    val oldSize = getBars(barsDelegate).size
    val merged = Market.merge(getBars(barsDelegate), incoming)
    setBars(barsDelegate, merged)
    // The merged list is cached under the current timeframe so that switching back to it restores
    // these bars at once.
    BarCache.put(getTf(tfDelegate), merged)
    setMissing(missingDelegate, Market.missingCount(merged, getTf(tfDelegate)))
    // The viewport is reset to the end only once, on the first non-empty result; an empty merge
    // leaves vpInit false so a later batch still triggers the reset.
    if (!getVpInit(vpInitDelegate) && !merged.isEmpty()) {
        viewport.resetToEnd(merged.size)
        setVpInit(vpInitDelegate, true)
    } else {
        viewport.followIfAtEnd(oldSize, merged.size)
    }
}

// A failed display query counts as screen on.
private fun chartScreenScreenOn(dm: DisplayManager): Boolean {
    return try {
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
        // A missing display counts as off; only an exception falls back to on.
        display != null && display.state == Display.STATE_ON
    } catch (e: Throwable) {
        true
    }
}

private fun chartScreenSelectTf(ctx: Context, tfDelegate: MutableState<Tf>, barsDelegate: MutableState<List<Kline>>, missingDelegate: MutableState<Int>, lastWsMsDelegate: MutableState<Long>, noteDelegate: MutableState<String>, feedStateDelegate: MutableState<Market.FeedState>, feedNoteDelegate: MutableState<String?>, t: Tf) {
    setTf(tfDelegate, t)
    Prefs.setChartTf(ctx, t.api)
    // Cached bars are shown immediately, and the loading note appears only when the cache holds
    // none for this timeframe.
    setBars(barsDelegate, BarCache.get(t))
    // The gap count is cleared until the next applied batch recomputes it for the new timeframe.
    setMissing(missingDelegate, 0)
    // Zero marks that no stream message has arrived yet for this timeframe.
    setLastWsMs(lastWsMsDelegate, 0L)
    setNote(noteDelegate, if (getBars(barsDelegate).isEmpty()) "불러오는 중…" else "")
    setFeedState(feedStateDelegate, Market.FeedState.IDLE)
    setFeedNote(feedNoteDelegate, null)
}

// Numeric MA period input: digits only, at most three.
@Composable
private fun MaField(v: String, c: Color, modifier: Modifier, onV: (String) -> Unit) {
    OutlinedTextField(
        value = v,
        onValueChange = remember(onV) { { s: String -> onV(s.filter { it.isDigit() }.take(3)) } },
        modifier = modifier,
        textStyle = TextStyle(color = c, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c, unfocusedTextColor = c
        )
    )
}
