/*
 * Sealed outcome: Ok carries Kline bars and Fail carries a reason, so a when over both needs no
 * else branch.
 */
package com.garvezo.phone

sealed interface Fetched { data class Ok(val bars: List<Kline>) : Fetched; data class Fail(val why: String) : Fetched }
