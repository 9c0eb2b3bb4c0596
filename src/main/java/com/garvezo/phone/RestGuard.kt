package com.garvezo.phone

import kotlin.collections.ArrayDeque

/**
 * REST 호출 가드
 *  - 분당 5회 상한
 *  - 용도별 재조회 갭: gap/load/tail 15초, 그 외 60초
 *  - 429/418 수신 시 잠금 + 사용 가중치 기록
 * 앱 전역 단일 카운터.
 */
object RestGuard {
    private const val MAX_PER_MIN = 5

    private val calls = ArrayDeque<Long>()
    private val lastByPurpose = HashMap<String, Long>()
    /**
     * These are volatile because isBanned and the UI read them without the lock.
     */
    @Volatile var bannedUntilMs = 0L; private set
    @Volatile var usedWeight1m = "-"; private set

    private fun minGap(purpose: String) = when (purpose) {
        "manual" -> 60_000L
        "gap", "load", "tail" -> 15_000L
        else -> 60_000L   // 그 외 — 최소 60초
    }

    fun isBanned(now: Long = System.currentTimeMillis()) = bannedUntilMs > now

    /** 호출 가능 여부 — 불가면 사유 반환. 기록은 record 로 따로 한다. */
    @Synchronized
    fun check(purpose: String, now: Long = System.currentTimeMillis()): Gate {
        if (bannedUntilMs > now) {
            val s = ((bannedUntilMs - now) / 1000).coerceAtLeast(1)
            return Gate.No("바이낸스가 이 IP 를 차단했습니다 (${s}초) — 봇 주문에 영향을 줄 수 있습니다")
        }
        // 1분 윈도 pruning
        while (calls.isNotEmpty() && now - calls.first() > 60_000L) calls.removeFirst()
        if (calls.size >= MAX_PER_MIN) {
            return Gate.No("조회 한도 보호 중 (분당 ${MAX_PER_MIN}회)")
        }
        // A purpose never recorded counts as last called at 0, so its first call passes the gap
        // check.
        val last = lastByPurpose[purpose] ?: 0L
        val gap = minGap(purpose)
        if (now - last < gap) {
            // The wait is rounded down to seconds but never below 1. For example, 15000 - 14500 ms
            // gives 0 s, which is shown as 1.
            val s = ((gap - (now - last)) / 1000).coerceAtLeast(1)
            return Gate.No("재조회 대기 ${s}초")
        }
        // Ok does not count the call. The caller must call record, or the limits never engage.
        return Gate.Ok
    }

    @Synchronized
    fun record(purpose: String, now: Long = System.currentTimeMillis()) {
        calls.addLast(now)
        lastByPurpose[purpose] = now
    }

    /** 429/418 수신 시 잠금 — retryAfterSec 없으면 418 은 600초, 그 외 120초 */
    @Synchronized
    fun markBanned(code: Int, retryAfterSec: Long?) {
        // A server-given Retry-After always wins. Without it, a 429 locks for 120 s.
        val sec = retryAfterSec ?: if (code == 418) 600L else 120L
        bannedUntilMs = System.currentTimeMillis() + sec * 1000
    }

    @Synchronized
    fun noteWeight(v: String?) { if (!v.isNullOrBlank()) usedWeight1m = v }
}
