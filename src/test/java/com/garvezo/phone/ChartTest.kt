/*
 * Robolectric tests for the chart screen and the Market, Tf, Prefs and RestGuard helpers behind
 * it. The first test runs ChartActivity against a stub market server whose address is put in
 * Market.base. It checks the bar count, the live status and the moving-average labels, then
 * switches the interval. The other tests feed hand-built bars and clock values straight to the
 * helpers. RestGuard keeps its record of calls between tests, so its test wipes that record before
 * and after it runs.
 */
package com.garvezo.phone

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.Host
import stubs.market.MarketServer

@RunWith(RobolectricTestRunner::class)
class ChartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var market: MarketServer? = null
    @After fun stop() { market?.stop(); Market.base = null }

    private fun has(t: String) = TestApp.nodes(compose, hasText(t, substring = true)).isNotEmpty()

    @Test fun chartLoadsBarsGoesLiveAndKeepsInterval() {
        Host.install(TestApp.app)
        market = MarketServer().start(); Market.base = market!!.baseHttp
        // The zero middle period is expected to come back as 25, which is why MA25 is awaited
        // below.
        Prefs.saveMaPeriods(TestApp.app, 5, 0, 60)
        ActivityScenario.launch(ChartActivity::class.java).use {
            compose.waitUntil(15_000) { has("봉 499개") && has("실시간 수신 중") }
            assertTrue(has("MA5") && has("MA25") && has("MA60"))
            // Before any tap the 15-minute cache holds the same 499 bars the screen reports.
            assertEquals(499, BarCache.get(Tf.M15).size)
            compose.onNodeWithText("일").performClick()
            // Tapping the day label saves "1d" at once; the wait below then needs daily bars
            // reloaded and the live feed back.
            assertEquals("1d", Prefs.chartTf(TestApp.app))
            compose.waitUntil(30_000) { has("일봉 경계") && has("봉 499개") && has("실시간 수신 중") }
        }
    }

    /**
     * Open, high, low and close all equal c, so the assertions below only need to read close.
     */
    private fun k(t: Long, c: Float, v: Float = 1f, closed: Boolean = true) = Kline(t, c, c, c, c, v, closed)
    private val m5 = Tf.M5.ms

    @Test fun mergeGapsStaleAndIncrementalCover() {
        val base = listOf(k(0, 1f), k(m5, 2f))
        // An empty update returns the very same list instance.
        assertSame(base, Market.merge(base, emptyList()))
        // An update bar replaces the bar with the same open time (m5 becomes 9), and the result
        // stays in time order: 1, 9, 3.
        assertEquals(listOf(1f, 9f, 3f), Market.merge(base, listOf(k(2 * m5, 3f), k(m5, 9f))).map { it.close })
        val gappy = listOf(k(0, 1f), k(m5, 1f), k(4 * m5, 1f), k(6 * m5, 1f))
        // Opens at 0, 1, 4 and 6 intervals leave 2, 3 and 5 missing: three bars, the first gap
        // opening at 2 × m5.
        assertEquals(3, Market.missingCount(gappy, Tf.M5))
        assertEquals(2 * m5, Market.firstGapOpen(gappy, Tf.M5))
        assertNull(Market.firstGapOpen(base, Tf.M5)); assertEquals(0, Market.missingCount(listOf(k(0, 1f)), Tf.M5))
        val now = 100 * m5 + 10
        // With now just past 100 × m5, the unclosed bar at 98 × m5 should already have closed, so
        // it is stale; the unclosed bar at 100 × m5 is the current one.
        assertEquals(98 * m5, Market.firstStaleOpen(listOf(k(97 * m5, 1f), k(98 * m5, 1f, closed = false), k(100 * m5, 1f, closed = false)), Tf.M5, now))
        assertNull(Market.firstStaleOpen(listOf(k(99 * m5, 1f), k(100 * m5, 1f, closed = false)), Tf.M5, now))
        // An incremental fetch covers only a last bar that is not in the future and fewer than 100
        // intervals back; an empty list is never covered.
        assertTrue(Market.incrCovers(listOf(k(100 * m5, 1f)), Tf.M5, now))
        assertTrue(Market.incrCovers(listOf(k(2 * m5, 1f)), Tf.M5, now))   // 99 bars to fetch
        assertFalse(Market.incrCovers(listOf(k(m5, 1f)), Tf.M5, now))      // 100 bars
        assertFalse(Market.incrCovers(listOf(k(101 * m5, 1f)), Tf.M5, now))
        assertFalse(Market.incrCovers(emptyList(), Tf.M5, now))
    }

    @Test fun movingAveragesAndIntervalNames() {
        val bars = listOf(k(0, 1f, 1f), k(1, 2f, 0f), k(2, 3f, 3f), k(3, 4f, 0f), k(4, 5f, 0f))
        assertArrayEquals(floatArrayOf(Float.NaN, 1.5f, 2.5f, 3.5f, 4.5f), Market.sma(bars, 2), 1e-6f)
        assertTrue(Market.sma(bars, 0).all { it.isNaN() })
        // Volumes 1, 0, 3, 0, 0: window (1, 2) weights to 1, windows (2, 3) and (3, 4) to 3, and
        // (4, 5) has zero volume, so it is NaN.
        assertArrayEquals(floatArrayOf(Float.NaN, 1f, 3f, 3f, Float.NaN), Market.vwma(bars, 2), 1e-6f)
        assertEquals(listOf(Tf.M5, Tf.D1, Tf.M15, Tf.M15), listOf("5m", "1d", "15m", "1h").map { Tf.of(it) })
        // Out-of-range periods are replaced slot by slot (0 by 25, 401 by 99), and the stored
        // values read back the same.
        assertArrayEquals(intArrayOf(5, 25, 99), Prefs.saveMaPeriods(TestApp.app, 5, 0, 401))
        assertArrayEquals(intArrayOf(5, 25, 99), Prefs.maPeriods(TestApp.app))
    }

    @Test fun restGuardLimitsAndBans() {
        val t = System.currentTimeMillis() - 3_600_000
        RestGuard.check("x", Long.MAX_VALUE / 2) // forget earlier tests' calls
        RestGuard.record("load", t)
        // A load is refused for 15 s after the last one: at 14.5 s the remaining 0.5 s shows as
        // one second, and at 15 s it passes.
        assertEquals("재조회 대기 1초", (RestGuard.check("load", t + 14_500) as Gate.No).why)
        assertEquals(Gate.Ok, RestGuard.check("load", t + 15_000))
        RestGuard.record("manual", t)
        assertTrue(RestGuard.check("manual", t + 59_000) is Gate.No)
        assertEquals(Gate.Ok, RestGuard.check("tail", t + 1_000))
        // load and manual at t plus three calls at t + 1 s make five in the minute, so tail is
        // refused; at t + 60 001 ms the two calls at t have aged out.
        repeat(3) { RestGuard.record("p$it", t + 1_000) }
        assertEquals("조회 한도 보호 중 (분당 5회)", (RestGuard.check("tail", t + 2_000) as Gate.No).why)
        assertEquals(Gate.Ok, RestGuard.check("tail", t + 60_001))
        // A 429 with Retry-After 30 fails the fetch and sets a ban of about 30 s, during which
        // load is refused with the ban message.
        val ex = MockWebServer().apply { enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "30")); start() }
        try {
            Market.base = ex.url("/").toString().trimEnd('/')
            val r = runBlocking { Market.fetchAsync(Tf.M5, 99, "test") }
            assertTrue((r as Fetched.Fail).why.startsWith("바이낸스 429"))
            val now = System.currentTimeMillis()
            assertTrue(RestGuard.isBanned(now + 29_000) && !RestGuard.isBanned(now + 31_000))
            assertTrue((RestGuard.check("load", now) as Gate.No).why.startsWith("바이낸스가 이 IP 를 차단했습니다"))
        } finally { ex.shutdown(); RestGuard.markBanned(429, 0); RestGuard.check("x", Long.MAX_VALUE / 2) }
    }
}
