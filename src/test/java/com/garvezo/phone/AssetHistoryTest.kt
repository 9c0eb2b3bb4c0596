/*
 * Robolectric Compose tests for the asset-history screen, plus direct checks of its row, candle
 * and viewport helpers. The screen test switches period and scope, opens and closes the date
 * table, and recreates the activity after a rotation request. The helper tests reach the file's
 * private top-level functions by reflection.
 */
package com.garvezo.phone

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.bridge.BridgeServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp")
class AssetHistoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var bridge: BridgeServer? = null
    @After fun stop() { bridge?.stop() }

    private fun shows(t: String, sub: Boolean = false) = TestApp.nodes(compose, hasText(t, substring = sub)).isNotEmpty()
    private fun waitFor(t: String, sub: Boolean = false) = compose.waitUntil(10_000) { shows(t, sub) }

    /**
     * An empty substring matches every node that carries text; each node's text list is joined
     * into one string.
     */
    private fun texts() = TestApp.nodes(compose, hasText("", substring = true))
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("") }
    private fun seeing() = texts().firstOrNull { it.startsWith("보는 중 ") }
    private fun table(): List<String> {
        // The table opens as a dialog; its texts are captured before it is closed.
        compose.onNodeWithText("📋 날짜별 테이블").performClick()
        waitFor("자산 증감 내역")
        return texts().also { compose.onNodeWithText("닫기").performClick(); compose.waitForIdle() }
    }

    @Test fun periodsScopesTableAndRotation() {
        bridge = TestApp.bridge()
        val sc = ActivityScenario.launch(AssetHistoryActivity::class.java)
        waitFor("보는 중 30일")
        compose.onNodeWithText("7일").performClick()
        waitFor("보는 중 7일")
        compose.onNodeWithText("전체").performClick()
        // The day count for the full period is not fixed, so the test waits for any label other
        // than the 7-day one.
        compose.waitUntil(10_000) { seeing().let { it != null && it != "보는 중 7일" } }
        val all = seeing()!!
        // the table lists the same days, and closing it shows the chart at once (no refetch)
        val mainTable = table()
        assertEquals(all, seeing())
        // Counts rows shaped like a yyyy-mm-dd date, optionally marked as in progress; this must
        // equal the day count in the label.
        val dayRows = mainTable.count { Regex("""\d{4}-\d{2}-\d{2}( \(진행 중\))?""").matches(it) }
        assertEquals(all, "보는 중 ${dayRows}일")
        // a second scope from the reply's list changes the figures
        compose.onNodeWithText("main").performClick()
        compose.onNodeWithText("카피트레이딩").performClick()
        waitFor("copy")
        assertNotEquals(mainTable, table())
        // rotation keeps the chosen period and scope
        compose.onNodeWithText("화면회전").performClick()
        sc.onActivity { assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, it.requestedOrientation) }
        // recreate() rebuilds the activity the way a configuration change would, so the period and
        // scope must survive it.
        sc.recreate()
        waitFor(all); waitFor("copy")
    }

    /**
     * Takes the first declared method with this name from the file class and invokes it statically
     * with a null receiver.
     */
    private fun call(name: String, vararg args: Any?): Any? = Class.forName("com.garvezo.phone.AssetHistoryKt").declaredMethods
        .first { it.name == name }.apply { isAccessible = true }.invoke(null, *args)

    @Test fun rowRules() {
        // null, a non-numeric string, the string "NaN" and a missing key all give null, as does a
        // null row.
        val row = JSONObject("""{"a":1.5,"b":null,"c":"x","d":"NaN"}""")
        assertEquals(1.5, call("assetNumber", row, "a"))
        assertNull(call("assetNumber", row, "b")); assertNull(call("assetNumber", row, "c"))
        assertNull(call("assetNumber", row, "d")); assertNull(call("assetNumber", row, "zz")); assertNull(call("assetNumber", null, "a"))
        // the close wins; today's observed value fills a missing close only on today's row
        assertEquals(10.0 to false, call("assetLinePoint", 10.0, 11.0, true))
        assertEquals(11.0 to true, call("assetLinePoint", null, 11.0, true))
        assertNull(call("assetLinePoint", null, 11.0, false))
        assertNull(call("assetLinePoint", Double.NaN, null, true))
        // candles need all four legs and keep the body inside the wick
        assertEquals(listOf(10.0, 12.0, 10.0, 12.0), call("assetCandle", 10.0, 9.0, 11.0, 12.0))
        assertEquals(listOf(10.0, 13.0, 8.0, 11.0), call("assetCandle", 10.0, 13.0, 8.0, 11.0))
        assertNull(call("assetCandle", 10.0, 13.0, null, 11.0)); assertNull(call("assetCandle", 10.0, Double.POSITIVE_INFINITY, 8.0, 11.0))
        // Only the sign counts; zero, null and NaN all give 0.
        assertEquals(listOf(1, -1, 0, 0, 0), listOf(5.0, -0.1, 0.0, null, Double.NaN).map { call("assetPnlDirection", it) })
    }

    @Test fun viewportClampAndReset() {
        val v = AssetViewport(30)
        // A count of 2 is raised to the minimum of 5, and first is pulled back to 30 − 5 = 25.
        v.count = 2f; v.first = 40f; v.clamp(30)
        assertEquals(5f, v.count); assertEquals(25f, v.first)
        // The count is capped at the 30 points, and first is floored at 0.
        v.count = 50f; v.first = -3f; v.clamp(30)
        assertEquals(30f, v.count); assertEquals(0f, v.first)
        // With only 3 points, the minimum count shrinks to 3.
        v.count = 1f; v.clamp(3)
        assertEquals(3f, v.count)
        // With zero points, the reset still gives a count of 1, starting at 0.
        v.first = 7f; v.resetAll(0)
        assertEquals(1f, v.count); assertEquals(0f, v.first)
    }
}
