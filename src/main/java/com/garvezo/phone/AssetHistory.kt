package com.garvezo.phone

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

// Line colour for the asset chart.
private const val ASSET_LINE = 0xFF1C4587

/** Minimum number of days for the asset history. */
private const val ASSET_MIN_DAYS = 5

/** A numeric field, or null when missing / non-finite. */
private fun assetNumber(row: JSONObject?, key: String): Double? {
    if (row == null || !row.has(key) || row.isNull(key)) return null
    // A value that cannot be read as a number falls back to NaN, which the finite check rejects.
    val n = row.optDouble(key, Double.NaN)
    return if (n.isFinite()) n else null
}

/**
 * A point of the line series. A finite close is used as is; for today's point
 * the observed value is used when the close is missing, and the flag marks it
 * as observed. Never fabricate a point.
 */
private fun assetLinePoint(close: Double?, observed: Double?, isToday: Boolean): Pair<Double, Boolean>? {
    // A finite close wins even on today's row; the observed value only fills a missing close.
    if (close != null && close.isFinite()) return close to false
    if (isToday && observed != null && observed.isFinite()) return observed to true
    return null
}

/** One OHLC candle for a row; null when any leg is missing or non-finite. */
private fun assetCandle(open: Double?, high: Double?, low: Double?, close: Double?): List<Double>? {
    if (open == null || high == null || low == null || close == null) return null
    if (listOf(open, high, low, close).any { !it.isFinite() }) return null
    // Normalise so high ≥ max(open, close) and low ≤ min(open, close) even when
    // the legs are inconsistent.
    val h = maxOf(high, open, close)
    // Example: open 10, high 9, low 11, close 12 becomes high 12, low 10, so the candle body
    // always lies within its wick.
    val l = minOf(low, open, close)
    return listOf(open, h, l, close)
}

/** The p/l direction: 1 for a gain, -1 for a loss, 0 otherwise. */
private fun assetPnlDirection(pnl: Double?): Int {
    if (pnl == null || !pnl.isFinite()) return 0
    // Zero and unknown p/l both give 0.
    return if (pnl > 0) 1 else if (pnl < 0) -1 else 0
}

/**
 * Composable because gray and the fallback read theme colours.
 */
@Composable
private fun assetColor(code: String): Color = when (code) {
    "red" -> Color.Red
    "blue" -> Color.Blue
    "gray" -> MaterialTheme.colorScheme.onSurfaceVariant
    else -> MaterialTheme.colorScheme.onSurface
}
