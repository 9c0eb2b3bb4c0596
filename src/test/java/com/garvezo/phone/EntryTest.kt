/*
 * Robolectric tests for the entry and intent screens. Each screen is first run through its
 * activity against the stub bridge, then through its top-level load and send functions with plain
 * Compose states. Entry rows come from entryScreenLoad; a command sent with Api.entryCmd locks
 * only its own row, and pollReqs follows queued requests until a final note. Intent items come
 * from intentScreenLoad, and intentSendAndReload posts a verdict and then reloads. To make reports
 * old, the tests mark the stub's worker down and move its publish time back under
 * synchronized(b.world).
 */
package com.garvezo.phone

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.bridge.BridgeServer

/** Entry orders (EntryScreen) and the close requests of unknown outcome (IntentScreen). */
@RunWith(RobolectricTestRunner::class)
class EntryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var bridge: BridgeServer? = null
    @After fun stop() { bridge?.stop() }

    private fun seen(t: String) = TestApp.nodes(compose, hasText(t, substring = true)).isNotEmpty()

    @Test fun rowCommandSettlesAndRefusedEditShowsTheBotsReason() {
        val b = TestApp.bridge().also { bridge = it }
        ActivityScenario.launch(EntryActivity::class.java)
        compose.waitUntil(10_000) { seen("봇 자료 최신 · 계정 main") }
        compose.onAllNodesWithText("자동취소")[0].performScrollTo().performClick() // BTC 롱, with an auto reservation of 0.05
        compose.onNodeWithText("확인").performClick()
        compose.waitUntil(5_000) { seen("BTC 롱 : 접수했습니다") }
        // The command first shows as accepted, then as done once the stub settles it.
        compose.waitUntil(15_000) { seen("BTC 롱 : 완료") }
        compose.onAllNodesWithText("수정")[0].performScrollTo().performClick()
        // A target of 0.1 is below the 0.6 already filled on this row, so the bot refuses the edit
        // and its reason is shown.
        compose.onNodeWithText("목표 수량 (예:", substring = true).performTextInput("0.1")
        compose.onNodeWithText("예약 수정 확인").performClick()
        compose.waitUntil(5_000) { seen("BTC 롱 : 예약 수정 실패 (이미 체결된 양(0.6)보다 작게는 수정할 수 없습니다)") }
    }

    @Test fun entryLoadParsesRowsLocksAndKeepsRowsOnFailure() = runBlocking {
        val b = TestApp.bridge().also { bridge = it }
        val ok = mutableStateOf(false); val why = mutableStateOf(""); val rows = mutableStateOf(listOf<EntryRow>())
        val have = mutableStateOf(false); val scope = mutableStateOf(""); val fresh = mutableStateOf(false)
        // Every call writes into the same states, so a later failing call shows what survives from
        // an earlier success.
        suspend fun load() = entryScreenLoad(TestApp.app, ok, why, rows, have, scope, fresh)
        load()
        assertTrue(ok.value && have.value && fresh.value); assertEquals("main", scope.value)
        assertEquals(listOf("BTC__LONG", "BTC__SHORT", "ETH__LONG", "ETH__SHORT"), rows.value.map { it.rowKey })
        // The held size is shown with three decimals, and on this row only the bot's reservation
        // is set.
        rows.value[0].let { assertEquals("0.600", it.holdSize); assertEquals("0.05", it.resvBot); assertNull(it.resvUser); assertEquals(false, it.locked) }
        rows.value[2].let { assertNull(it.holdMargin); assertNull(it.pnl); assertEquals(true, it.tradeOn) }
        // a request in flight locks its row only; the result is followed into the row's state, then dropped when done
        assertEquals(200, Api.entryCmd(TestApp.app, "T-1", "ETH__SHORT", "CANCEL_ALL").first)
        load()
        // Only ETH__SHORT, the row whose command is in flight, is locked.
        assertEquals(listOf(false, false, false, true), rows.value.map { it.locked })
        val reqs = mutableStateOf(mapOf("ETH__SHORT" to Triple("T-1", "접수", ""))); val note = mutableStateOf("")
        pollReqs(reqs, TestApp.app, note)
        // The first poll shows the request in progress, with a step count ending in /2).
        assertTrue(reqs.value.getValue("ETH__SHORT").second.endsWith("/2)"))
        // Waiting 5.5 s lets the stub finish the command, so the next poll drops it and leaves the
        // done note.
        Thread.sleep(5_500)
        pollReqs(reqs, TestApp.app, note)
        assertTrue(reqs.value.isEmpty()); assertEquals("ETH 숏 : 완료", note.value)
        // With the worker down and the publish time moved back by 100, the load still succeeds,
        // but fresh turns false.
        synchronized(b.world) { b.world.workerDown = true; b.world.publishTs -= 100 }
        load()
        assertTrue(ok.value); assertFalse(fresh.value)
        b.stop()
        load()
        // With the bridge gone the load fails with code -1, yet the four earlier rows and the have
        // flag are kept.
        assertFalse(ok.value); assertEquals("연결 실패 (-1)", why.value); assertTrue(have.value); assertEquals(4, rows.value.size)
    }

    @Test fun intentVerdictReachesTheBridgeAndItsResultShows() {
        val b = TestApp.bridge().also { bridge = it }
        ActivityScenario.launch(IntentActivity::class.java)
        compose.waitUntil(10_000) { seen("BTCUSDT LONG") }
        compose.onNodeWithText("○ 그런 주문이 없다").performClick()
        compose.onNodeWithText("확인 결과 보내기").performScrollTo().performClick()
        compose.waitUntil(5_000) { seen("요청을 보냈습니다") }
        // The stub records exactly one ack, carrying the item's request id and the chosen verdict.
        assertEquals("INT-1 NO_SUCH_ORDER", synchronized(b.world) { b.world.acks.single().let { "${it.reqId} ${it.verdict}" } })
        compose.waitUntil(15_000) { seen("★적용됨 — 추적 종료") }
    }

    /**
     * One state per argument of intentScreenLoad and intentSendAndReload; busy starts true and the
     * verdict starts at NO_SUCH_ORDER.
     */
    private class I {
        val err = mutableStateOf(""); val unknown = mutableStateOf(false); val items = mutableStateOf(listOf<PendItem>())
        val acks = mutableStateOf(listOf<AckItem>()); val stale = mutableStateOf(false); val ready = mutableStateOf(false)
        val age = mutableStateOf(-1.0); val staleSec = mutableStateOf(0.0); val note = mutableStateOf(""); val unsure = mutableStateOf(false)
        val scope = mutableStateOf(""); val verdicts = mutableStateOf(listOf<String>())
        val verdict = mutableStateOf("NO_SUCH_ORDER"); val result = mutableStateOf(""); val busy = mutableStateOf(true)
        suspend fun load() = intentScreenLoad(TestApp.app, err, unknown, items, acks, stale, ready, age, staleSec, note, unsure, scope, verdicts)
        suspend fun send(it: PendItem) = intentSendAndReload(TestApp.app, it, verdict, unsure, result, busy, err, unknown, items, acks,
            stale, ready, age, staleSec, note, scope, verdicts)
    }

    @Test fun intentLoadOutcomesAndAckMessages() = runBlocking {
        val b = TestApp.bridge().also { bridge = it }
        val s = I()
        s.load()
        assertFalse(s.unknown.value); assertEquals("main", s.scope.value); assertEquals(listOf("NO_SUCH_ORDER", "ORDER_TERMINAL"), s.verdicts.value)
        val it0 = s.items.value.single()
        // The single item carries the request id, symbol, side, client ids and the amount at send
        // time.
        assertEquals("INT-1 BTCUSDT LONG cb-int-1 0.05", "${it0.reqId} ${it0.symbol} ${it0.side} ${it0.coids} ${it0.amtAtSend}")
        s.send(it0)
        assertTrue(s.result.value.startsWith("요청을 보냈습니다")); assertFalse(s.busy.value)
        // A second send of the same item is refused because the first is already queued; an
        // unknown id such as INT-99 is refused as finished.
        s.send(it0)
        assertEquals("★보내지 않았습니다★ — 이미 접수되어 봇 처리를 기다립니다", s.result.value)
        s.send(it0.copy(reqId = "INT-99"))
        assertTrue(s.result.value.startsWith("★보내지 않았습니다★ — 이미 끝났거나"))
        // the bot stops reporting: an abstention, not an empty list; the last rows stay, marked old
        synchronized(b.world) { b.world.workerDown = true; b.world.publishTs -= 100 }
        s.load()
        assertTrue(s.unknown.value && s.stale.value); assertEquals("봇 보고가 낡았습니다", s.err.value); assertEquals(1, s.items.value.size)
        b.stop()
        // Losing the bridge leaves receipt unknown, so unsure is set; the reload that follows the
        // send fails with the cannot-connect message and keeps the item, marked old.
        s.send(it0)
        assertTrue(s.unsure.value); assertTrue(s.result.value.startsWith("★접수됐는지 확인할 수 없습니다★ — 보내는 중 연결이 끊겼습니다."))
        assertTrue(s.unknown.value && s.stale.value); assertEquals("맥에 연결할 수 없습니다", s.err.value)
    }
}
