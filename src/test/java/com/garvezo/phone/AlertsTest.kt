/*
 * Robolectric Compose tests that drive the alerts menu, day-target, hold-trail and ROI-alert
 * screens against a stub bridge server, then check both the on-screen text and the bridge's world
 * state the saves wrote. Each screen test starts the bridge before launching its activity, and the
 * @After hook stops it. The text helpers wait for a matching enabled node before typing or
 * tapping. Other tests call saveDayTarget, Spec.parseExitMode, the header text helpers and
 * alertsScreenLoad directly, with no activity.
 */
package com.garvezo.phone

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bridge.BridgeServer

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Stays null in tests that never start a bridge, so stop() has nothing to close.
     */
    private var bridge: BridgeServer? = null
    @After fun stop() { bridge?.stop() }
    private val ctx get() = TestApp.app
    /**
     * Throws unless the test has started a bridge; every read or write of it in these tests
     * happens inside synchronized(world).
     */
    private val world get() = bridge!!.world

    /**
     * Substring match, so a value counts even when it sits inside a longer line.
     */
    private fun has(t: String) = TestApp.nodes(compose, hasText(t, substring = true)).isNotEmpty()
    // The screens' loads and saves resume off the main thread under this rule, so a message can show a moment before
    // the controls it goes with are enabled again.
    private fun enabled(t: String) = compose.waitUntil(5_000) { TestApp.nodes(compose, hasText(t) and isEnabled()).isNotEmpty() }
    /**
     * Waits for an exact, enabled match, then scrolls it into view, because later rows may sit
     * below the visible area.
     */
    private fun tap(t: String) { enabled(t); compose.onNodeWithText(t).performScrollTo().performClick() }
    /**
     * Replaces the field's whole content rather than appending to it.
     */
    private fun type(label: String, v: String) { enabled(label); compose.onNodeWithText(label).performTextReplacement(v) }

    @Test fun exitModeSavesAtOnceAndMenuRowsOpenTheirScreens() {
        bridge = TestApp.bridge()
        ActivityScenario.launch(AlertsActivity::class.java).use {
            compose.waitUntil(10_000) { has("적용 모드 : 당일 목표") }
            tap("당일 → 보유 반복")
            compose.waitUntil(10_000) { has("청산 모드 저장됨 — 당일 → 보유 반복") }
            // Choosing a mode saves it with no separate save button, so by the time the message
            // shows, the bridge already holds DAYHOLD.
            assertEquals("DAYHOLD", synchronized(world) { world.exitMode })
            // The header's applied mode and stage change only after a later refresh, hence the
            // longer wait.
            compose.waitUntil(20_000) { has("적용 모드 : 당일 → 보유 반복 · 현재 단계 : 당일 목표") }
            // Each menu row must start its own activity; nextStartedActivity takes the most recent
            // intent recorded by Robolectric.
            for ((row, cls) in listOf("당일 목표 트레일 설정" to DayTargetActivity::class, "보유수익 트레일 설정" to HoldTrailActivity::class,
                    "수익률 알림 설정" to RoiAlertActivity::class, "알림 이력" to AlertHistoryActivity::class, "연결 · 진단" to DiagActivity::class)) {
                tap(row)
                assertEquals(cls.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
            }
        }
    }

    @Test fun dayTargetSavesAndAsksBeforeLeavingWithEdits() {
        bridge = TestApp.bridge()
        ActivityScenario.launch(DayTargetActivity::class.java).use {
            // The bridge's defaults are a 6% target, a 1.5%p drop and auto entry allowed.
            compose.waitUntil(10_000) { has("맥 저장값 : 목표 6% · 하락 폭 1.5%p · 자동 진입 허용") }
            type("목표 수익률 (%)", "3"); type("트레일 하락 폭 (%p) — 비우면 보내지 않음", "0.5")
            tap("저장")
            compose.waitUntil(10_000) { has("★맥 저장 완료★") }
            assertEquals(3.0 to 0.5, synchronized(world) { world.dpgTarget to world.dpgDrop })
            tap("트레일 재시작 요청")
            compose.waitUntil(10_000) { has("요청을 보냈습니다") }
            // Editing again after a save and then leaving raises the discard prompt instead of
            // closing the screen.
            type("목표 수익률 (%)", "4"); tap("← 메뉴")
            compose.waitUntil(5_000) { has("저장하지 않은 변경이 있습니다. 나가면 고친 값은 버려집니다.") }
        }
    }

    @Test fun holdTrailSavesAndAcknowledgesWhenAsked() {
        bridge = TestApp.bridge()
        // Set before launch so the first load already sees an acknowledgement pending.
        synchronized(world) { world.holdNeedsAck = true; world.holdReason = "보유 트레일 청산 — 확인 후 재개" }
        ActivityScenario.launch(HoldTrailActivity::class.java).use {
            compose.waitUntil(20_000) { has("★확인 필요★") }
            tap("확인함")
            // Both conditions together prove the ack cleared the banner, not merely that a message
            // appeared.
            compose.waitUntil(10_000) { has("확인을 보냈습니다") && !has("★확인 필요★") }
            type("보유 목표 수익률 (%)", "5"); type("트레일 하락 폭 (%p)", "1")
            tap("저장")
            compose.waitUntil(10_000) { has("맥 저장값 : 사용 · 목표 5% · 하락 폭 1%p") }
            // Saving also leaves the bridge's ack flag cleared.
            synchronized(world) { assertEquals(5.0 to 1.0, world.holdTarget to world.holdTrail); assertFalse(world.holdNeedsAck) }
        }
    }

    @Test fun roiLevelsSaveAndAreFollowedUntilApplied() {
        bridge = TestApp.bridge()
        ActivityScenario.launch(RoiAlertActivity::class.java).use {
            compose.waitUntil(10_000) { has("봇 상태 : 정상") }
            // Level 3 repeats level 2 so that the first save trips the distinct-levels check.
            type("도달 기준 1 (%)", "1"); type("도달 기준 2 (%)", "2"); type("도달 기준 3 (%)", "2")
            tap("저장")
            compose.waitUntil(5_000) { has("★저장 안 됨★ — 도달 기준 3개는 서로 달라야 합니다") }
            type("도달 기준 3 (%)", "3")
            // Index 5 among the toggleable nodes is taken to be the sound switch, so this depends
            // on the screen's control order.
            compose.onAllNodes(isToggleable())[5].performScrollTo().performClick() // 소리 off
            tap("저장")
            compose.waitUntil(20_000) { has("★공통 기준값 — 맥 저장 완료★") }
            compose.waitUntil(30_000) { has("공통 기준값 봇 적용 확인") }
            // The bridge keeps the levels and the sound flag as strings, with "0" for sound off.
            synchronized(world) { assertEquals(listOf("1", "2", "3", "0"), listOf("level1", "level2", "level3", "sound").map(world.alertCfg::optString)) }
            // The device-side sound setting follows the save, while vibration stays on.
            assertFalse(Alerts.soundOn(ctx)); assertTrue(Alerts.vibOn(ctx))
            tap("알림음 선택 (기기 설정)")
            compose.waitUntil(5_000) { has("소리를 켜면 알림음을 선택할 수 있습니다") }
        }
    }

    /**
     * Each case has either a bad target (negative or not a number) or a bad drop (zero or not a
     * number).
     */
    @Test fun saveDayTargetRefusesBadNumbersAndKeepsTheBaseline() = runBlocking {
        val base = mutableStateOf<DayCfg?>(DayCfg("6", "1.5", true)); val msg = mutableStateOf(""); val busy = mutableStateOf(true)
        for ((t, d, want) in listOf(Triple("-1", "0.5", "목표 수익률이 올바르지 않습니다"), Triple("abc", "", "목표 수익률이 올바르지 않습니다"),
                Triple("3", "0", "트레일 하락 폭이 올바르지 않습니다"), Triple("3", "x", "트레일 하락 폭이 올바르지 않습니다"))) {
            // busy is raised before each call so the assertion proves a rejected save lowers it
            // again.
            busy.value = true
            saveDayTarget(mutableStateOf(t), mutableStateOf(d), msg, ctx, mutableStateOf(true), mutableStateOf(null), base, busy)
            assertEquals("★적용 안 됨★ — $want", msg.value); assertFalse(busy.value)
        }
        // After four rejected saves, the baseline still holds its original values.
        assertEquals(DayCfg("6", "1.5", true), base.value)
    }

    @Test fun exitModeParseAndHeaderProof() {
        // Lowercase mode and stage come back uppercased, and a JSON null wait stays null.
        val m = Spec.parseExitMode(JSONObject("""{"exit_mode":"dayhold","exit_mode_applied":"DAYHOLD","exit_mode_pending":true,"exit_mode_stage":"hold","exit_mode_wait":null}"""))
        assertEquals(ExitMode("DAYHOLD", "DAYHOLD", true, "", "HOLD", null), m)
        assertEquals("청산: 당일→보유\n현재 보유 반복 · 전환 대기", headerExitModeText(m))
        // An unknown mode and a stage that is not a stage name both become empty, while a true
        // wait is kept.
        val odd = Spec.parseExitMode(JSONObject("""{"exit_mode":"WEEK","exit_mode_stage":"DAYHOLD","exit_mode_wait":true}"""))
        assertEquals(ExitMode("", "", false, "", "", true), odd)
        assertEquals("청산: 확인 불가", headerExitModeText(odd)); assertEquals("청산: 확인 불가", headerExitModeText(null))
        // A lowercase applied mode alone is enough for the mode line; the empty stage reads as
        // still checking.
        assertEquals("청산: 당일→보유\n단계 확인 중 · 인계 대기", headerExitModeText(odd.copy(applied = "dayhold")))
        // exitModeName ignores case and shows the checking text for an empty value.
        assertEquals(listOf("당일 목표", "보유 반복", "당일 → 보유 반복", "확인 중"), listOf("day", "HOLD", "DayHold", "").map(::exitModeName))
        // A busy code with no known name passes through unchanged.
        assertEquals(listOf("당일 트레일 감시 중", "x"), listOf("day_trail_armed", "x").map(::exitModeBusyName))
    }

    /**
     * One MutableState for each out-parameter of alertsScreenLoad, in the order load() passes
     * them.
     */
    private class L {
        val st = mutableStateOf<JSONObject?>(null); val msg = mutableStateOf(""); val lv = mutableStateOf(""); val rec = mutableStateOf("")
        /**
         * saved starts at a dummy value, so reading HOLD back proves the load wrote it.
         */
        val snd = mutableStateOf(""); val saved = mutableStateOf("keep"); val applied = mutableStateOf(""); val pending = mutableStateOf(false)
        val busy = mutableStateOf(""); val stage = mutableStateOf(""); val wait = mutableStateOf<Boolean?>(false); val dT = mutableStateOf("")
        val dD = mutableStateOf(""); val dP = mutableStateOf(""); val synced = mutableStateOf<Boolean?>(null); val hOn = mutableStateOf<Boolean?>(null)
        val hT = mutableStateOf(""); val hTr = mutableStateOf(""); val hR = mutableStateOf(""); val hAck = mutableStateOf(false); val unack = mutableStateOf<Int?>(null)
    }
    private suspend fun L.load() = alertsScreenLoad(ctx, st, msg, lv, rec, snd, saved, applied, pending, busy, stage, wait, dT, dD, dP, synced, hOn, hT, hTr, hR, hAck, unack)

    @Test fun alertsScreenLoadSummariesAndUnreachableBridge() = runBlocking {
        bridge = TestApp.bridge()
        synchronized(world) {
            world.alertCfg.put("level_enabled", "0").put("recover_enabled", "0").put("sound", "0")
            world.holdOn = false; world.holdNeedsAck = true; world.exitMode = "HOLD"
        }
        val l = L(); l.load()
        assertEquals(listOf("", "도달 3·4·5% OFF", "손실 회복 OFF", "소리 OFF · 진동 ON"), listOf(l.msg.value, l.lv.value, l.rec.value, l.snd.value))
        assertFalse(Alerts.soundOn(ctx))
        // wait starts as false, so this null was set by the load.
        assertEquals(listOf("HOLD", "6", "1.5"), listOf(l.saved.value, l.dT.value, l.dD.value)); assertNull(l.wait.value)
        assertEquals(listOf(false, true), listOf(l.hOn.value, l.hAck.value)); assertEquals("10", l.hT.value); assertEquals(0, l.unack.value)
        bridge!!.stop()
        l.load()
        // With the bridge stopped, the load reports it unreachable but keeps the values from the
        // previous load.
        assertEquals("맥에 연결할 수 없습니다", l.msg.value); assertEquals("HOLD", l.saved.value); assertEquals("도달 3·4·5% OFF", l.lv.value)
    }
}
