/*
 * Holds one alert record: its kind, basis, value and threshold, plus a chain of timestamps in
 * which the nullable ones may be absent.
 */
package com.garvezo.phone

data class AlertEvent(
    val id: String,
    val kind: String,
    val basis: String,
    val tradingDay: String,
    val value: Double,
    val threshold: String,
    val detail: String,
    val calcTs: Double,
    val createdTs: Double,
    val sentTs: Double?,
    val receivedTs: Double?,
    val postedTs: Double?,
    val confirmedTs: Double?,
    val sendErr: String?,
) {
    /**
     * True only when kind is exactly "RECOVER", compared case-sensitively.
     */
    val isRecover: Boolean get() = kind == "RECOVER"
}
