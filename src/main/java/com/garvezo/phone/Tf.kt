package com.garvezo.phone

// api: 조회용 문자열, label: 화면 표시용
enum class Tf(val api: String, val label: String, val ms: Long) {
    /**
     * ms is the span in milliseconds, for example 5 minutes is 300000.
     */
    M5("5m", "5분", 5 * 60 * 1000L),
    M15("15m", "15분", 15 * 60 * 1000L),
    D1("1d", "일", 24 * 60 * 60 * 1000L);
    companion object { fun of(api: String) = entries.firstOrNull { it.api == api } ?: M15 } // 알 수 없는 값은 기본값
}
