package com.garvezo.phone

/** 진입 상태(전체 / 롱 / 숏)와 차단 사유. */
data class EntryStat(
    val state: String,
    val longState: String, val shortState: String,
    val src: String,             // 상태 출처
    val reasons: List<String>,   // 진입잠금(차단) 사유
    val note: String,            // 안내 문구
)
