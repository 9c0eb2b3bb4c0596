package com.garvezo.phone

import android.hardware.display.DisplayManager
import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Drives one chart tab. While the screen is on and REST is not banned, it keeps a live feed open,
 * merges its bars, and patches unclosed or missing bars over REST once per second.
 */
internal class ChartScreenLoop(
    private val feedRef: AtomicReference<Pair<Market.FeedState, String?>>,
    private val tailNeed: AtomicBoolean,
    private val inbox: ConcurrentLinkedQueue<Kline>,
    private val wsMs: AtomicLong,
    private val staleTry: AtomicReference<Pair<Long, Int>>,
    private val gapTry: AtomicReference<Pair<Long, Int>>,
    private val manualReq: AtomicBoolean,
    private val tfState: MutableState<Tf>,
    private val displayManager: DisplayManager,
    private val viewport: ChartViewport,
    private val barsState: MutableState<List<Kline>>,
    private val missingState: MutableState<Int>,
    private val vpInitState: MutableState<Boolean>,
    private val noteState: MutableState<String>,
    private val staleStuckState: MutableState<Boolean>,
    private val gapStuckState: MutableState<Boolean>,
    private val feedState: MutableState<Market.FeedState>,
    private val feedNote: MutableState<String?>,
    private val lastWsMs: MutableState<Long>,
    private val nowMs: MutableState<Long>
) {

suspend fun CoroutineScope.runLoop() {
            var feed: Market.Feed? = null
            // 피드 OPEN 전이 감지용
            var lastFeed = Market.FeedState.IDLE
            try {
                // Captured once, so this loop serves a single tab; every fetch below uses myTf and
                // feed bars that arrive after a tab switch are dropped.
                val myTf = tfState.value
                var needLoad = true   // 탭 전환 초기 1회(증분/풀)
                // 1초 루프
            while (isActive) {
                val banned = RestGuard.isBanned()
                val screenOn = chartScreenScreenOn(displayManager)
                if (!screenOn || banned) {
                    // 화면 꺼짐 또는 IP 차단 → Feed 닫아 수신 중단
                    feed?.close(); feed = null
                    feedRef.set(Market.FeedState.STOPPED to
                        (if (banned) "IP 차단 — 수신·재접속 중단" else "화면 꺼짐 — 수신 중단"))
                } else if (feed == null) {
                    feed = Market.Feed(myTf, { inbox.add(it) },
                        { s, n -> feedRef.set(s to n) },
                        { !RestGuard.isBanned() })
                    feed.start()
                }
                val fsNow = feedRef.get().first
                // OPEN 진입 시 꼬리 재조회 요청
                if (fsNow == Market.FeedState.OPEN && lastFeed != Market.FeedState.OPEN) {
                    tailNeed.set(true)
                }
                lastFeed = fsNow
                // 웹소켓 수신분 → inbox에서 꺼내 반영 (첫 로드 뒤 — 실시간 봉만으로 증분 로드가 되지 않게)
                if (inbox.isNotEmpty() && !needLoad) {
                    val bars = ArrayList<Kline>(inbox.size)
                    // Drains until poll returns null; size is only a capacity hint because the
                    // feed may add bars meanwhile.
                    while (true) { bars.add(inbox.poll() ?: break) }
                    // 수신 당시 탭과 현재 탭이 다르면 버린다
                    if (bars.isNotEmpty() && myTf == tfState.value) {
                        applyBars(viewport, barsState, tfState, missingState, vpInitState, bars)
                        // 마지막 웹소켓 수신 시각
                        wsMs.set(System.currentTimeMillis())
                    }
                }
                // 1) 탭 진입 시 1회: 증분/전량 로드
                if (needLoad && screenOn && !banned) {
                    // needLoad stays true until a fetch succeeds, so a failed or gated load
                    // repeats next cycle. It asks for 99 bars when incrCovers holds, otherwise a
                    // full 499.
                    val result =
                        if (Market.incrCovers(barsState.value, myTf)) {
                            fetch(myTf, Market.INCR_LIMIT, "load", Market.incrStart(barsState.value), showGate = true)
                        } else {
                            fetch(myTf, Market.LOAD_LIMIT, "load", showGate = true)
                        }
                    when (result) {
                        is Fetched.Ok -> {
                            applyBars(viewport, barsState, tfState, missingState, vpInitState, result.bars)
                            noteState.value = ""   // 성공 → 안내 문구 지움
                            needLoad = false
                        }
                        is Fetched.Fail -> noteState.value = result.why   // 실패 사유 표시
                        null -> {}   // 조회 불가 또는 탭 변경 — 다음 주기에 재시도
                    }
                }
                // 2) 피드 OPEN 진입 후 꼬리 재조회 — 첫 로드 뒤에만 (50봉 꼬리가 전량 로드를 대신하지 않게)
                if (tailNeed.get() && !needLoad && screenOn && !banned) {
                    val result = fetch(myTf, Market.TAIL_LIMIT, "tail")
                    if (result is Fetched.Ok) {
                        applyBars(viewport, barsState, tfState, missingState, vpInitState, result.bars)
                        // Cleared only on success, so a failed tail fetch repeats next cycle.
                        tailNeed.set(false)
                    }
                }
                // 3) 닫히지 않은 봉 재조회 — 같은 봉이 3회 재조회 후에도 그대로면 중단(staleStuck)
                if (screenOn && !banned) {
                    val stale = Market.firstStaleOpen(barsState.value, myTf)
                    if (stale == null) { staleTry.set(0L to 0); staleStuckState.value = false }
                    else {
                        // A new stale open time resets the count to 0, clears staleStuck and is
                        // fetched at once. Each successful fetch that leaves the same bar stale
                        // adds 1, so after three such fetches t is 3 and the next cycle sets
                        // staleStuck instead of fetching. Failed or gated fetches do not count.
                        val (s, t) = staleTry.get()
                        if (s != stale) { staleTry.set(stale to 0); staleStuckState.value = false }
                        else if (t >= 3) staleStuckState.value = true
                        if (!staleStuckState.value) {
                            val result = fetch(myTf, Market.TAIL_LIMIT, "tail", stale)
                            if (result is Fetched.Ok) {
                                applyBars(viewport, barsState, tfState, missingState, vpInitState, result.bars)
                                val after = Market.firstStaleOpen(barsState.value, myTf)
                                val (s, t) = staleTry.get()
                                // 0L means no stale bar, the same value a reset writes.
                                if (after == stale) staleTry.set(s to t + 1)
                                else staleTry.set((after ?: 0L) to 0)
                            }
                        }
                    }
                }
                // 4) 공백 패치 — 같은 공백이 3회 재조회 후에도 안 채워지면 중단(gapStuck)
                if (screenOn && !banned) {
                    val gap = Market.firstGapOpen(barsState.value, myTf)
                    if (gap == null) {
                        // 공백 없음 → 중단 상태 해제
                        if (gapStuckState.value) gapStuckState.value = false
                        gapTry.set(0L to 0)
                    } else if (!gapStuckState.value) {
                        val (s, t) = gapTry.get()
                        if (s != gap) gapTry.set(gap to 0)
                        else if (t >= 3) gapStuckState.value = true
                        if (!gapStuckState.value) {
                            val result = fetch(myTf, Market.GAP_LIMIT, "gap", gap)
                            if (result is Fetched.Ok) {
                                applyBars(viewport, barsState, tfState, missingState, vpInitState, result.bars)
                                val after = Market.firstGapOpen(barsState.value, myTf)
                                val (s, t) = gapTry.get()
                                if (after == gap) gapTry.set(s to t + 1)
                                else gapTry.set((after ?: 0L) to 0)
                            }
                        }
                    }
                }
                // 5) 수동 [조회] 요청 처리
                if (screenOn && !banned && manualReq.compareAndSet(true, false)) {
                    val result =
                        if (Market.incrCovers(barsState.value, myTf)) {
                            fetch(myTf, Market.INCR_LIMIT, "manual", Market.incrStart(barsState.value), showGate = true)
                        } else {
                            fetch(myTf, Market.LOAD_LIMIT, "manual", showGate = true)
                        }
                    when (result) {
                        is Fetched.Ok -> {
                            applyBars(viewport, barsState, tfState, missingState, vpInitState, result.bars)
                            noteState.value = ""
                            // 수동 조회 성공 → 중단 상태·재시도 횟수 초기화
                            gapStuckState.value = false; staleStuckState.value = false
                            gapTry.set(0L to 0); staleTry.set(0L to 0)
                        }
                        is Fetched.Fail -> noteState.value = result.why
                        null -> {}
                    }
                }
                // UI state is copied from the atomics once per cycle, so the screen updates at
                // most once per second.
                val fs = feedRef.get()
                feedState.value = fs.first
                feedNote.value = fs.second
                lastWsMs.value = wsMs.get()
                nowMs.value = System.currentTimeMillis()
                delay(1_000)
            }
            } finally {
                feed?.close()   // 루프 종료 → 피드 정리
            }
        }

        // 게이트 확인 후 REST 조회. 조회 중 탭이 바뀌면 결과를 버림
        private suspend fun fetch(tf: Tf, limit: Int, purpose: String, startTime: Long? = null, showGate: Boolean = false): Fetched? {
            when (val g = RestGuard.check(purpose)) {
                is Gate.No -> {
                    // Only load and manual fetches pass showGate, so background tail, stale and
                    // gap fetches never overwrite the note.
                    if (showGate) noteState.value = g.why   // 조회 불가 → 사유 표시
                    return null
                }
                is Gate.Ok -> {}
            }
            val result = Market.fetchAsync(tf, limit, purpose = purpose, startTime = startTime)
            // Checked after the await because the tab can change while the request is in flight.
            if (tf != tfState.value) return null   // 비동기 도착 시 탭 다른 곳 → 버림
            return result
        }

}
