/*
 * Robolectric tests for the home screen, its settings cards, the home-screen widget and its
 * refresh worker, plus direct tests of Prefs address handling, Spec parsing and Api.getState. UI
 * tests launch MainActivity against the stub bridge and find texts through the has, waitText and
 * tap helpers on ComposeTestRule. Widget tests place a widget through the Host stub and poll its
 * text while running the main looper by hand. Widget refreshing is the unique WorkManager job
 * cb_widget_refresh, which refreshWork queries.
 */
package com.garvezo.phone

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bridge.BridgeServer
import stubs.host.Host

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var bridge: BridgeServer? = null
    @After fun stop() { bridge?.stop() }

    /**
     * Matches any node whose text contains t, so a label is found inside longer texts.
     */
    private fun ComposeTestRule.has(t: String) = TestApp.nodes(this, hasText(t, substring = true)).isNotEmpty()
    private fun ComposeTestRule.waitText(t: String) = waitUntil(15_000) { has(t) }
    /**
     * Needs exact text and a click action, and scrolls the node into view before clicking.
     */
    private fun ComposeTestRule.tap(t: String) = onNode(hasText(t) and hasClickAction()).performScrollTo().performClick()
    /**
     * Reads the stamp line, the one node holding both the data part and the fetch part, as a
     * single string.
     */
    private fun stampText() = compose.onNode(hasText("데이터 ", substring = true) and hasText("· 조회", substring = true))
        .fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString()

    // Jobs 1, 2, 7, 8, 9: the start schedules the refresh; paired, the home shows live figures that move.
    @Test fun startSchedulesRefreshAndShowsLiveFigures() {
        bridge = TestApp.bridge()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("총자산 USDT")
        // Starting the app schedules exactly one widget refresh job.
        assertEquals(1, refreshWork().size)
        for (t in listOf("BTC", "당일 수익금", "보유 수익 / 보유 수익률", "롱 ", "숏 ", "당일 최고·최저", "전일 수익금", "당월(", "총수익금")) assertTrue(t, compose.has(t))
        val first = stampText()
        // The stamp must change within 15 s, which shows that the home refreshes on its own.
        compose.waitUntil(15_000) { stampText() != first }
        // Entry status, exit mode, unacknowledged count; no connection line while reached and authenticated.
        for (t in listOf("진입 거래 · 진입 허용", "청산: 당일 목표", "미확인 0건")) compose.waitText(t)
        assertFalse(compose.has("인증이 확인되지"))
        compose.tap("진입 거래 · 진입 허용")
        compose.waitText("자동 진입 상태 : 진입 허용")
        compose.onNodeWithText("닫기").performClick()
    }

    // Job 4 (and the 401 message, job 8's unauthenticated verdict): pair with the bridge's code, then unpair.
    @Test fun pairingCardPairsWithTheBridgesCodeAndUnpairs() {
        val b = TestApp.bridge(paired = false).also { bridge = it }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("기기 인증 필요 — 페어링하세요")
        compose.waitText("인증이 확인되지 않았습니다")
        compose.tap("설정  ▼")
        val field = compose.onNode(hasSetTextAction() and hasText("페어링 코드", substring = true))
        compose.tap("연결")
        // Tapping connect with an empty field shows no failure.
        compose.waitForIdle(); assertFalse(compose.has("실패 —"))
        field.performTextReplacement("wrong1")
        // The typed code is shown upper-cased; the bridge's code is entered in lower case below
        // and must still pair.
        assertTrue(compose.has("WRONG1"))
        compose.tap("연결")
        compose.waitText("실패 — 코드가 틀렸거나 만료되었습니다")
        field.performTextReplacement(b.pairCode.lowercase())
        compose.tap("연결")
        compose.waitText("연결되었습니다")
        compose.waitText("총자산 USDT")
        compose.tap("연결 해제")
        compose.waitText("기기 인증 필요 — 페어링하세요")
        // Unpairing clears the stored pairing, not only the screen.
        assertFalse(Api.isPaired(TestApp.app))
    }

    // Job 3 (and job 2's failure card): a bad address is refused, a saved one is used, reset restores the default.
    @Test fun serverCardRefusesBadAddressAndUsesTheSavedOne() {
        val b = TestApp.bridge().also { bridge = it }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("총자산 USDT")
        compose.tap("설정  ▼")
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("http://")
        compose.tap("저장")
        compose.waitText("주소 형식이 올바르지 않습니다")
        field.performTextReplacement("127.0.0.1:1")
        compose.tap("저장")
        compose.waitText("저장됨 — http://127.0.0.1:1")
        // Nothing listens on port 1, so the stamp turns to its not-received form.
        compose.waitText("데이터 수신 못함 · 조회 ")
        compose.tap("초기화")
        compose.waitText("기본값으로 되돌림")
        assertEquals("http://127.0.0.1:8777", Prefs.base(TestApp.app))
        field.performTextReplacement("127.0.0.1:${b.port}")
        compose.tap("저장")
        compose.waitText("총자산 USDT")
    }

    // Jobs 5 and 6: keep-screen-on survives a restart; the push token reaches the bridge.
    @Test fun keepScreenOnPersistsAndPushTokenRegisters() {
        val b = TestApp.bridge().also { bridge = it }
        Host.fcmToken(TestApp.app, "tok")
        val sc = ActivityScenario.launch(MainActivity::class.java)
        compose.tap("설정  ▼")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Both the saved setting and a window view with keepScreenOn set must appear before going
        // on.
        compose.waitUntil { Prefs.keepScreenOn(TestApp.app) && keepsOn(sc) }
        // After recreate, the toggle and the window flag come back from the saved setting.
        sc.recreate()
        compose.tap("설정  ▼")
        compose.onNode(isToggleable()).assertIsOn()
        assertTrue(keepsOn(sc))
        compose.tap("맥에 푸시 토큰 등록")
        compose.waitText("맥에 등록 완료")
        // The token given to the host stub is the one the bridge stored.
        assertEquals("tok", synchronized(b.world) { b.world.pushToken })
    }
    /**
     * onActivity runs the block on the main thread; the answer is carried out through a local.
     */
    private fun keepsOn(sc: ActivityScenario<MainActivity>): Boolean { var k = false; sc.onActivity { k = keeps(it.window.decorView) }; return k }
    /**
     * Walks the whole view tree, because keepScreenOn may be set on any descendant of the decor
     * view.
     */
    private fun keeps(v: View): Boolean = v.keepScreenOn || (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).any { keeps(g.getChildAt(it)) } } == true

    // Job 10: every button opens its activity, which shows its screen; back closes it.
    @Test fun eachButtonOpensItsScreenAndBackReturns() {
        bridge = TestApp.bridge()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitText("총자산 USDT")
        val buttons = listOf("자산 이력" to AssetHistoryActivity::class.java, "일괄 청산" to CloseAllActivity::class.java,
            "결말을 모르는 청산 요청" to IntentActivity::class.java, "차트와 백테스팅" to ChartActivity::class.java,
            "트레인법 투자전략" to StrategyActivity::class.java, "진입 전략" to EntryActivity::class.java,
            "알림 설정" to AlertsActivity::class.java, "알림 이력" to AlertHistoryActivity::class.java)
        for ((label, cls) in buttons) {
            // Several nodes can hold the label, so the first clickable one is used.
            compose.onAllNodes(hasText(label, substring = true) and hasClickAction())[0].performScrollTo().performClick()
            // Robolectric records the intent instead of starting the activity, so the test
            // launches it itself below.
            val next = shadowOf(TestApp.app).nextStartedActivity
            assertEquals(label, cls.name, next.component?.className)
            // An empty substring matches every node with text, so the count grows once the new
            // screen draws.
            val before = TestApp.nodes(compose, hasText("", substring = true)).size
            ActivityScenario.launch<android.app.Activity>(next).use { s ->
                compose.waitUntil(15_000) { TestApp.nodes(compose, hasText("", substring = true)).size > before }
                var finishing = false
                // Back on the dispatcher must finish the activity.
                s.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
                assertTrue(label, finishing)
            }
        }
    }

    // Job 25: figures from the bridge, two tap targets, the failure when it is down; removing the last widget cancels the refresh.
    @Test fun widgetShowsFiguresOrFailureAndOpensScreens() {
        val b = TestApp.bridge().also { bridge = it }
        val app = TestApp.app
        val id = Host.placeWidget(app)
        // The widget text is polled until both the total-assets and close-all labels appear.
        val text = waitWidget(id) { "총자산" in it && "전체 일괄 청산" in it }
        assertTrue(text, text.startsWith("BTC ") && "당일 수익금 / 수익률" in text && "데이터 " in text)
        assertEquals(WorkInfo.State.ENQUEUED, refreshWork().single().state)
        for ((t, cls) in listOf("전체 일괄 청산" to CloseAllActivity::class.java, "총자산" to MainActivity::class.java)) {
            // The click goes to the nearest ancestor with a click listener, because the matching
            // text view may not have one itself.
            clickUp(findText(Host.widgetView(app, id)!!, t)!!)
            assertEquals(cls.name, shadowOf(app).nextStartedActivity.component?.className)
        }
        b.stop()
        val down = Host.placeWidget(app)
        // A widget placed after the bridge stops shows the failure and the not-received stamp.
        assertTrue(waitWidget(down) { "조회 실패" in it }.contains("데이터 수신 못함"))
        // Disabling the receiver, which is what removing the last widget sends, must cancel every
        // refresh job.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(ComponentName(app, BucksWidgetReceiver::class.java)))
        waitMain { refreshWork().all { it.state == WorkInfo.State.CANCELLED } }
    }
    private fun refreshWork() = WorkManager.getInstance(TestApp.app).getWorkInfosForUniqueWork("cb_widget_refresh").get()
    /**
     * Polls ok for up to 20 s; each round runs 50 ms of main-looper work and sleeps 50 ms so
     * background threads can progress, and check fails the test on timeout.
     */
    private fun waitMain(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50) }
    }
    /**
     * Returns the last text read, so callers can assert on it.
     */
    private fun waitWidget(id: Int, ok: (String) -> Boolean): String { var t = ""; waitMain { t = Host.widgetText(TestApp.app, id); ok(t) }; return t }
    private fun findText(v: View, t: String): View? = if (v is android.widget.TextView && v.text.contains(t)) v
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findText(g.getChildAt(it), t) } }
    private fun clickUp(v: View) { var x: View? = v; while (!x!!.hasOnClickListeners()) x = x.parent as? View; x.performClick() }

    // Job 25: the worker succeeds when the placed widget updates, and asks to retry when it cannot.
    @Test fun refreshWorkerSucceedsOrRetries() {
        bridge = TestApp.bridge()
        val id = Host.placeWidget(TestApp.app)
        waitWidget(id) { "총자산" in it }
        // With a placed widget the worker succeeds.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<RefreshWorker>(TestApp.app).build().doWork() })
        // A context that is its own application context and whose widget service is null, so the
        // worker cannot reach the widget manager by either path.
        val noLauncher = object : android.content.ContextWrapper(TestApp.app) {
            override fun getApplicationContext() = this
            override fun getSystemService(name: String): Any? = if (name == android.content.Context.APPWIDGET_SERVICE) null else super.getSystemService(name)
        }
        // Without the widget manager the worker asks to retry.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { TestListenableWorkerBuilder<RefreshWorker>(noLauncher).build().doWork() })
    }

    @Test fun saveBaseNormalisesOrRefuses() {
        val app = TestApp.app
        assertEquals("http://100.64.1.2:8777", Prefs.saveBase(app, " 100.64.1.2/ "))
        assertEquals("http://100.64.1.2:8777", Prefs.base(app))
        assertEquals("https://mac.example:9000", Prefs.saveBase(app, "https://mac.example:9000"))
        // Blank input, a missing host or a path is refused with null and leaves the saved address
        // unchanged.
        for (bad in listOf("", "  ", "http://", "100.64.1.2/x", "http://:8777")) assertNull(bad, Prefs.saveBase(app, bad))
        assertEquals("https://mac.example:9000", Prefs.base(app))
        Prefs.clearBase(app)
        // Clearing falls back to the default address.
        assertEquals("http://127.0.0.1:8777", Prefs.base(app))
    }

    @Test fun specParsesWarnsAndStamps() {
        val s = Spec.parse("""{"schema":2,"publish_kst":"12:00:01","stale":true,"stale_sec":12.9,"positions_open":3,
            "items":{"equity":{"txt":"10,000.00","fg":"black"},"day_pnl":{},"bogus":{"txt":"x"}}}""")
        // workerAlive reads true even though the JSON has no field for it.
        assertEquals(2, s.schema); assertEquals(3, s.positionsOpen); assertTrue(s.workerAlive)
        assertEquals(Item("10,000.00", "black"), s.item("equity"))
        // An empty item becomes "-" in gray, and unknown keys such as bogus are dropped.
        assertEquals(Item("-", "gray"), s.items["day_pnl"])
        assertFalse("bogus" in s.items)
        // A missing schema reads as 0, while text that is not JSON throws.
        assertEquals(0, Spec.parse("{}").schema)
        assertTrue(runCatching { Spec.parse("not json") }.isFailure)
        // stale_sec 12.9 is shown as 12 seconds; a dead worker's message takes the place of the
        // delay; with no staleness and a live worker, warn is null.
        assertEquals("봇 데이터 지연 12초", Spec.warn(Load.Ok(s, 0)))
        assertEquals("봇 워커 종료", Spec.warn(Load.Ok(s.copy(workerAlive = false), 0)))
        assertNull(Spec.warn(Load.Ok(s.copy(stale = false), 0)))
        assertEquals("조회 실패 · 상태 확인 불가", Spec.warn(Load.Fail("x", 0)))
        // A fetch time of 0 prints as 09:00:00 and 1 000 ms as 09:00:01, so fetch times are
        // formatted at UTC+9; the data time is publish_kst as sent.
        assertEquals("데이터 12:00:01 · 조회 09:00:00", Spec.stamp(Load.Ok(s, 0)))
        assertEquals("데이터 수신 못함 · 조회 09:00:01", Spec.stamp(Load.Fail("x", 1_000)))
    }

    @Test fun entryAndExitModeParsingAndHeader() {
        val e = Spec.parseEntry(JSONObject("""{"entry_state":"PARTIAL","entry_reasons":["#B# a"," ",""],"entry_note":"n"}"""))
        // Blank reasons are dropped, and fields missing from the JSON fall back to UNKNOWN,
        // UNKNOWN and none.
        assertEquals(EntryStat("PARTIAL", "UNKNOWN", "UNKNOWN", "none", listOf("#B# a"), "n"), e)
        val m = Spec.parseExitMode(JSONObject("""{"exit_mode":"dayhold","exit_mode_applied":"dayhold","exit_mode_stage":"hold",
            "exit_mode_pending":true,"exit_mode_wait":null}"""))
        // exit_mode and exit_mode_stage are upper-cased, exit_mode_applied is kept as sent, and a
        // JSON null wait stays null.
        assertEquals(ExitMode("DAYHOLD", "dayhold", true, "", "HOLD", null), m)
        // Modes or stages outside the known set become empty strings.
        assertEquals("", Spec.parseExitMode(JSONObject("""{"exit_mode":"x","exit_mode_stage":"dayhold"}""")).let { it.saved + it.stage })
        assertEquals(false, Spec.parseExitMode(JSONObject("""{"exit_mode_wait":false}""")).wait)
        // A pending switch takes two lines, a plain applied mode takes one, and an unknown applied
        // mode or no mode at all reads as cannot confirm.
        assertEquals("청산: 당일→보유\n현재 보유 반복 · 전환 대기", headerExitModeText(m))
        assertEquals("청산: 당일→보유\n단계 확인 중 · 인계 대기", headerExitModeText(m.copy(stage = "", pending = false, wait = true)))
        assertEquals("청산: 보유 반복", headerExitModeText(m.copy(applied = "HOLD", pending = false)))
        assertEquals("청산: 확인 불가", headerExitModeText(m.copy(applied = "?")))
        assertEquals("청산: 확인 불가", headerExitModeText(null))
    }

    // Api.getState: 401 asks for pairing, another code is named, a foreign schema is refused, a dead host fails.
    @Test fun getStateRefusesUnauthorisedOtherCodesAndOtherSchemas() {
        val b = TestApp.bridge(paired = false).also { bridge = it }
        val app = TestApp.app
        assertEquals("기기 인증 필요 — 페어링하세요", (Api.getState(app) as Load.Fail).message)
        Prefs.saveBase(app, "127.0.0.1:${b.port}/x")
        assertEquals("HTTP 404", (Api.getState(app) as Load.Fail).message)
        val srv = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // A bare server answering every path with schema 1, which getState refuses by number.
        srv.createContext("/") { x -> val o = """{"schema":1}""".toByteArray(); x.sendResponseHeaders(200, o.size.toLong()); x.responseBody.use { it.write(o) } }
        srv.start()
        try {
            Prefs.saveBase(app, "127.0.0.1:${srv.address.port}")
            assertEquals("규격 불일치 (schema=1)", (Api.getState(app) as Load.Fail).message)
        } finally { srv.stop(0) }
        Prefs.saveBase(app, "127.0.0.1:1")
        // A closed port still fails with a non-empty message.
        assertTrue((Api.getState(app) as Load.Fail).message.isNotEmpty())
    }
}
