package com.garvezo.phone

/** 조회 주기. */
object Policy {
    // 홈 화면 실시간 상태(GET /v1/state) 조회 간격
    const val LIVE_POLL_MS = 1_000L
    // 홈 화면의 진입 상태·청산 모드, 터널 연결, 미확인 알림 수 갱신 간격
    const val WATCH_POLL_MS = 10_000L
}
