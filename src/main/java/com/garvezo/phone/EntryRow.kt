package com.garvezo.phone

/** 한 종목의 진입 행: 보유/예약 증거금·수량, 예약 주체, 손익(PnL)과 ROI. */
data class EntryRow(
    val rowKey: String,
    val tradeBtn: String?,
    val tradeOn: Boolean?,
    val holdMargin: String?, val resvMargin: String?, val holdSize: String?,
    val resvSize: String?, val resvUser: String?, val resvBot: String?,
    val pnl: String?, val roi: String?,
    val resvOk: Boolean?, val locked: Boolean?,
)
