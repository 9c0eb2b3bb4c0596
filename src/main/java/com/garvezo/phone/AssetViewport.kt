/*
 * Keeps the zoom and pan window of the asset curve as Compose float state, so any change to first
 * or count redraws its readers.
 */
package com.garvezo.phone

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

// 资产曲线缩放/平移视口。count=可见点数、first=最左下标（浮点）。与 ChartViewport 同型。
class AssetViewport(total: Int) {
    var first by mutableFloatStateOf(0f)
    var count by mutableFloatStateOf(maxOf(1f, total.toFloat()))

    fun clamp(total: Int) {
        val t = maxOf(1f, total.toFloat())
        // Example: total 3 gives the range 3..3, because the five-point minimum is capped by t.
        count = count.coerceIn(minOf(5f, t), t)
        // Runs after count is set so the window ends inside the data.
        first = first.coerceIn(0f, maxOf(0f, t - count))
    }

    fun resetAll(total: Int) {
        count = maxOf(1f, total.toFloat())
        first = 0f
    }
}
