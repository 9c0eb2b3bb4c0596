/*
 * Candle record with open time, open/high/low/close prices, volume and a closed flag.
 */
package com.garvezo.phone

data class Kline(
  val openTime: Long,
  val open: Float,
  val high: Float,
  val low: Float,
  val close: Float,
  val volume: Float,
  val closed: Boolean,
)
