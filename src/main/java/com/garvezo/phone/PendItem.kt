package com.garvezo.phone

/**
 * All fields are read-only; changing tries or lastWhy needs copy(), yielding a new item.
 */
private data class PendItem(
    val reqId: String,
    val rowKey: String,
    val symbol: String,
    val side: String,
    val reason: String,
    val stage: String,
    val coids: String,
    val nCoids: Int,
    val amtAtSend: String,
    val firstTs: Double,
    val tries: Int,
    val lastWhy: String,
)
