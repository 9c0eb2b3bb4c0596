/*
 * Re-exports the candle and moving-average colours from Pal under chart-specific names.
 */
package com.garvezo.phone

// 走势图 K 线与均线颜色，取自 Pal。
object ChartColors {
    val upL = Pal.upL; val upD = Pal.upD
    val dnL = Pal.dnL; val dnD = Pal.dnD
    val ma7  = Pal.ma7
    val ma25 = Pal.ma25
    val ma99 = Pal.ma99
    val vwma = Pal.vwma
}
