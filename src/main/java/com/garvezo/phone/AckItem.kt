package com.garvezo.phone

/**
 * Private data class, so equals and copy cover all six fields.
 */
private data class AckItem(
    val reqId: String,
    val rowKey: String,
    val verdict: String,
    val applied: Int,
    val rejectWhy: String,
    val ts: Double,
)
