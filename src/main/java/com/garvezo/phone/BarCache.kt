/*
 * Keeps the latest bars per timeframe in memory, shared between threads through synchronized
 * access.
 */
package com.garvezo.phone

// K 线本地缓存，按周期存放。仅内存。
object BarCache {
    private const val MAX = 1000
    private val map = HashMap<Tf, List<Kline>>()
    @Synchronized fun get(tf: Tf): List<Kline> = map[tf] ?: emptyList()
    @Synchronized fun put(tf: Tf, bars: List<Kline>) {
        // Keeps only the newest 1000 bars, copied into a new list.
        map[tf] = if (bars.size > MAX) bars.subList(bars.size - MAX, bars.size).toList() else bars
    }
}
