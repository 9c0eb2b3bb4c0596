/*
 * Tracks the visible window of a candlestick chart as Compose float state, which callers clamp
 * after gestures, reset to the latest bars, or shift to follow appended bars.
 */
package com.garvezo.phone

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

class ChartViewport(
    barCount: Int,
    private val initVisible: Int = CHART_DEFAULT_VISIBLE,
    private val maxVisible: Int = CHART_MAX_VISIBLE,
) {
    // count = 可见根数；first = 最左端根下标（可为小数，平滑拖动）；最右根 = first+count-1。
    var first by mutableFloatStateOf(maxOf(0f, barCount.toFloat() - initVisible))
    /**
     * Example: barCount 8 with initVisible 100 gives count 20, which is wider than the data, and
     * first 0.
     */
    var count by mutableFloatStateOf(minOf(initVisible, maxOf(20, barCount)).toFloat())

    // 同时夹紧 count 与 first，使可见窗不越过两端。
    fun clamp(barCount: Int) {
        count = count.coerceIn(20f, minOf(maxVisible, maxOf(20, barCount)).toFloat())
        first = first.coerceIn(0f, maxOf(0f, barCount.toFloat() - count))
    }

    // 回到最右端：可见窗=最近 initVisible 根。
    fun resetToEnd(barCount: Int) {
        count = minOf(initVisible, maxOf(20, barCount)).toFloat()
        first = maxOf(0f, barCount.toFloat() - count)
    }

    // 若右缘贴近末端（阈 1.5 根），新根到来后平移跟随；视窗宽 count 不变。
    fun followIfAtEnd(oldCount: Int, newCount: Int) {
        if (newCount <= oldCount) return
        // Example: oldCount 200, first 150 and count 50 give 200 >= 198.5, so two new bars shift
        // first by two.
        val atEnd = (first + count) >= (oldCount - 1.5f)
        if (atEnd) first += (newCount - oldCount)
    }
}
