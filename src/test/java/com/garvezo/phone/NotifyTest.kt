/*
 * Robolectric tests of the phone's alert handling against an in-process BridgeServer: the history
 * screen, the diagnostics screen, Alerts.syncAndPost, push delivery through FcmService and Host,
 * event parsing and stage text, channel choice, and the memory of posted ids. Each bridge test
 * starts the server with TestApp.bridge(), which installs the app and pairs it, keeps it in the
 * bridge field for @After to stop, and calls quiet() so only the events the test raises exist.
 * Notifications are read back from Robolectric's shadow NotificationManager by the hash of the
 * event id.
 */
package com.garvezo.phone

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.bridge.BridgeServer
import stubs.bridge.World
import stubs.host.Host

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    /**
     * An empty rule, because each test launches its own activity through ActivityScenario or calls
     * Alerts directly.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var bridge: BridgeServer? = null
    /**
     * Runs even when a test fails, so the server's port and threads do not outlive the test.
     */
    @After fun stop() { bridge?.stop() }

    private val app get() = TestApp.app
    private fun nm() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The tests expect Alerts to post each event under id.hashCode() with no tag; null means
     * nothing was posted for that id.
     */
    private fun note(id: String): Notification? = nm().getNotification(id.hashCode())
    /**
     * Polls every 50 ms for up to 10 s, idling the main looper each round so work posted to it
     * runs; past the deadline check throws "timed out".
     */
    private fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out" }; ShadowLooper.idleMainLooper(); Thread.sleep(50) }
    }
    /**
     * Holds the World's lock, as the bridge's HTTP handlers and its one-second tick do, so a test
     * never reads or edits it mid-update.
     */
    private fun <T> world(f: World.() -> T): T = bridge!!.world.let { synchronized(it) { it.f() } }
    /** The bridge raises no events of its own while a test counts the ones it raised. */
    private fun quiet() = world { alertCfg.put("level_enabled", "0").put("recover_enabled", "0"); dpgTarget = 1e9; holdTarget = 1e9; events.clear() }
    /**
     * World.raise inserts at index 0, so events[0] is the event just raised, with value 3.2
     * against threshold "3".
     */
    private fun raise(kind: String) = world { raise(kind, "DAY", 3.2, "3"); events[0].id }
    /**
     * Goes through TestApp.nodes so a tree read refused while compose works on another thread is
     * retried instead of failing.
     */
    private fun waitFor(t: String) = compose.waitUntil(10_000) { TestApp.nodes(compose, hasText(t, substring = true)).isNotEmpty() }

    @Test fun historyHighlightsConfirmsAndMovesEvents() {
        bridge = TestApp.bridge(); quiet()
        // Raised in order a, then a RECOVER, then c, so c is the newest and heads the unconfirmed
        // list.
        val (a, _, c) = listOf(raise("DAY_LEVEL"), raise("RECOVER"), raise("DAY_TARGET"))
        // Opens the history the way a notification tap does; the sync test below shows the tap
        // intent carries this same extra.
        ActivityScenario.launch<AlertHistoryActivity>(Intent(app, AlertHistoryActivity::class.java).putExtra("confirm_event_id", c))
        waitFor("미확인 (3)")
        compose.onNodeWithText("★알림에서 열린 사건★").assertExists()
        compose.onAllNodesWithText("확인함")[0].performClick() // c, the newest
        waitFor("확인함 (1)")
        world { events.removeIf { it.id == a } } // gone at the bridge before "confirm all"
        // The button counts 2 loaded events because c is already confirmed.
        compose.onNodeWithText("모두 확인 (불러온 2건)").performClick()
        // The bridge's confirm call answers with how many of the sent ids it still holds; with a
        // removed it confirms 1 of 2, and the screen reports a partial confirm.
        waitFor("일부만 확인됨 (1/2)")
        // c plus the RECOVER event, since a no longer exists at the bridge.
        waitFor("확인함 (2)")
        compose.onNodeWithText("확인함 (2)").performClick()
        waitFor("당일 손실 회복")
        compose.onAllNodesWithText("상세 보기")[0].performClick()
        waitFor("· 확인 ${Alerts.kst(world { events.first { it.id == c }.conf!! })}") // c, confirmed first, heads the list
        world { raise("DAY_LEVEL", "DAY", 3.0, "3") }
        // Matched by prefix because the tab title carries a count that changes.
        compose.onNodeWithText("미확인 (", substring = true).performClick()
        waitFor("미확인 (1)")
        waitFor("당일 수익률 도달") // the unconfirmed list itself, not only the tab's count
        // With the server stopped, the next confirm cannot reach it and the screen must show the
        // connection failure.
        bridge!!.stop()
        compose.onNodeWithText("확인함").performClick()
        waitFor("★확인 처리 실패★ — 맥에 연결할 수 없습니다")
    }

    @Test fun diagnosticsShowsPushAndPostsAgedEventsSilently() {
        bridge = TestApp.bridge(); quiet()
        // A push token makes the diagnostics report push as ready; the event is 4000 s old, past
        // the bridge's 1800 s send_ttl_sec, so it counts as aged.
        world { pushToken = "tok"; events.add(0, World.Ev("EV-old", "DAY_LEVEL", "DAY", day.toString(), 3.1, "3", stubs.bridge.now() - 4000)) }
        ActivityScenario.launch(DiagActivity::class.java)
        waitFor("★유효기간이 지난 과거 사건 1건은 소리 없이 이력으로만 올렸습니다★")
        compose.onNodeWithText("기술 정보 보기  ▼").performClick()
        waitFor("맥 전송 준비 : O")
        // An aged event goes on the channel with neither sound nor vibration.
        assertEquals("cb_alert_n_v1", note("EV-old")!!.channelId)
        // The screen also marks it posted at the bridge.
        assertNotNull(world { events[0].posted })
    }

    @Test fun syncPostsEachNewEventOnceAndMarksIt() {
        bridge = TestApp.bridge(); quiet()
        val lv = raise("DAY_LEVEL"); val rec = raise("RECOVER")
        // Two events fetched and both posted, none aged, no error.
        assertEquals(Alerts.SyncResult(2, 2, 0, null), Alerts.syncAndPost(app))
        // The level event gets a level channel and the recovery a general one, both with sound and
        // vibration on.
        assertEquals("cb_level3_sv_v1", note(lv)!!.channelId)
        assertEquals("cb_alert_sv_v1", note(rec)!!.channelId)
        // Each event is marked at the bridge as received and as posted.
        assertTrue(world { events.all { it.recv != null && it.posted != null } })
        // A second sync finds the same two events but posts neither again.
        assertEquals(Alerts.SyncResult(2, 0, 0, null), Alerts.syncAndPost(app))
        val tap = shadowOf(note(lv)!!.contentIntent).savedIntent
        assertEquals(AlertHistoryActivity::class.java.name, tap.component!!.className)
        assertEquals(lv, tap.getStringExtra("confirm_event_id"))
        // past the TTL: posted without sound, counted as aged
        val old = raise("DAY_LEVEL")
        // With -1.0 as the extra argument the new event is expected to count as aged rather than
        // as posted.
        assertEquals(Alerts.SyncResult(3, 0, 1, null), Alerts.syncAndPost(app, -1.0))
        assertEquals("cb_alert_n_v1", note(old)!!.channelId)
        bridge!!.stop()
        // Against a stopped server the result carries the connection error text instead of
        // throwing.
        assertEquals("연결 실패", Alerts.syncAndPost(app).err)
    }

    @Test fun pushPostsAtOnceMarksAndRefreshes() {
        val b = TestApp.bridge().also { bridge = it }; quiet()
        // A new token must reach the bridge; the loop waits for the service's upload.
        Robolectric.buildService(FcmService::class.java).create().get().onNewToken("tok-1")
        until { world { pushToken } == "tok-1" }
        val id = raise("DAY_LEVEL")
        // raise queued exactly one push because pushToken is set; it is handed to the app as a
        // data message.
        Host.deliverPush(app, b.takePushes().single())
        until { note(id) != null }
        assertEquals("cb_level3_sv_v1", note(id)!!.channelId)
        until { world { events[0].posted } != null }
        // Waits for the notification's text to change to the threshold-reached wording after it
        // was first posted.
        until { note(id)!!.extras.getCharSequence(Notification.EXTRA_TEXT) == "기준 도달" }
        // expired or without an expiry: silent
        val late = "EV-late"
        // expires_at is in epoch seconds, so 1000 is long past.
        Host.deliverPush(app, mapOf("event_id" to late, "kind" to "RECOVER", "expires_at" to "1000"))
        // A push with no expiry at all is also posted without sound.
        Host.deliverPush(app, mapOf("event_id" to "EV-x", "kind" to "RECOVER"))
        until { note(late) != null && note("EV-x") != null }
        assertEquals(listOf("cb_alert_n_v1", "cb_alert_n_v1"), listOf(note(late)!!.channelId, note("EV-x")!!.channelId))
    }

    @Test fun parseAndStageText() {
        // Without event_id nothing is parsed.
        assertNull(Alerts.parse(JSONObject("""{"kind":"DAY_LEVEL"}""")))
        val ev = Alerts.parse(JSONObject("""{"event_id":"E1","kind":"RECOVER","created_ts":1.5,"sent_ts":null,"received_ts":"x",
            "posted_ts":1700000000,"send_err":"푸시 토큰 없음"}"""))!!
        // A JSON null stays null, the non-numeric "x" reads as 0.0, an integer reads as a double,
        // and a missing key gives null.
        assertEquals(listOf(null, 0.0, 1.7e9, null), listOf(ev.sentTs, ev.receivedTs, ev.postedTs, ev.confirmedTs))
        assertTrue(ev.isRecover)
        // Times are shown in KST, truncated to whole seconds (1.5 s renders as :01), a zero time
        // shows "-", and a send error stands in place of the send time.
        assertEquals("발생 01-01 09:00:01 · 전송 푸시 토큰 없음 · 수신 - · 게시시도 11-15 07:13:20 · 확인 -", Alerts.stageText(ev))
        // With neither a send error nor a send time, the send stage reads as waiting.
        assertEquals("전송 대기", Alerts.stageText(ev.copy(sendErr = null)).split(" · ")[1])
        // A JSON null send_err must come out as null, not the text "null".
        assertNull(Alerts.parse(JSONObject("""{"event_id":"E2","send_err":null}"""))!!.sendErr)
        assertEquals("-", Alerts.kst(0.0))
    }

    /**
     * Builds a bare event of the given kind, value 3.0 and threshold "3".
     */
    private fun ev(id: String, kind: String = "DAY_LEVEL") = AlertEvent(id, kind, "DAY", "", 3.0, "3", "", 1.0, 1.0, null, null, null, null, null)

    @Test fun channelFollowsSoundVibrationAndTheUsersChannel() {
        Host.install(app)
        var n = 0
        // Applies the sound and vibration settings, posts a fresh id (C0, C1, ...), and returns
        // the channel the post used.
        fun ch(sound: Boolean, vib: Boolean, kind: String): String {
            Alerts.setSoundVib(app, sound, vib); val id = "C${n++}"
            assertTrue(Alerts.post(app, ev(id, kind), 0.0)); return note(id)!!.channelId
        }
        // a channel the user silenced before keeps day levels on it, and is reported
        app.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("cb_alert_sv_v1", "x", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null); enableVibration(true) })
        // The existing silenced channel is used for the day level even with sound on, and
        // soundIssue names it.
        assertEquals("cb_alert_sv_v1", ch(true, true, "DAY_LEVEL"))
        assertEquals("알림 채널이 무음으로 설정되어 있습니다 (OS 설정에서 변경 가능)", Alerts.soundIssue(app))
        assertEquals(listOf("cb_level3_s_v1", "cb_alert_v_v1", "cb_alert_n_v1"),
            listOf(true to false, false to true, false to false).map { (s, v) -> ch(s, v, "DAY_LEVEL") })
        // A hold target with sound only gets a general channel, not a level one.
        assertEquals("cb_alert_s_v1", ch(true, false, "HOLD_TARGET"))
        assertNull(Alerts.soundIssue(app))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("알림 권한이 꺼져 있습니다", Alerts.soundIssue(app))
        // Without the notification permission, post reports failure.
        assertFalse(Alerts.post(app, ev("denied"), 0.0))
    }

    @Test fun postedIdsAreRememberedUpTo300() {
        Host.install(app)
        assertTrue(Alerts.post(app, ev("P0"), 0.0))
        // A second post of the same id is refused, and so is a wake post.
        assertFalse(Alerts.post(app, ev("P0"), 0.0))
        assertFalse(Alerts.postWake(app, "P0", "DAY_LEVEL"))
        // 300 more ids push P0 out: only the latest 300 are remembered, P1 through P300.
        for (i in 1..300) Alerts.postWake(app, "P$i", "DAY_LEVEL")
        assertFalse(Alerts.alreadyPosted(app, "P0"))
        assertTrue(Alerts.alreadyPosted(app, "P1") && Alerts.alreadyPosted(app, "P300"))
    }
}
