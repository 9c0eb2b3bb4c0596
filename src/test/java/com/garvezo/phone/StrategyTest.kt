/*
 * Tests the strategy screen's load and save against an in-process BridgeServer, once through
 * StrategyActivity's UI and once by calling loadStrategy and saveStrategyChanges directly. The
 * bridge queues each save request and applies it on its one-second tick after 2 s, so UI waits are
 * long and direct saves get their result only after that. Class S holds the screen's state objects
 * so that the same instances load fills are the ones save reads, mirroring how the screen shares
 * them.
 */
package com.garvezo.phone

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.bridge.BridgeServer

@RunWith(RobolectricTestRunner::class)
class StrategyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var bridge: BridgeServer? = null
    @After fun stop() { bridge?.stop() }

    /**
     * A plain one-shot check; it is called inside waitUntil, which repeats it.
     */
    private fun seen(t: String) = TestApp.nodes(compose, hasText(t, substring = true)).isNotEmpty()
    // The screen's load and save resume off the main thread under this rule, so a field can show its text a moment before it is enabled.
    private fun enabled(t: String) = compose.waitUntil(5_000) { TestApp.nodes(compose, hasText(t, substring = true) and isEnabled()).isNotEmpty() }

    /**
     * Turns one coin off and changes the long limit in a single save, checks both at the bridge
     * and after the reload, then checks that an out-of-range limit is refused on the phone.
     */
    @Test fun coinOffAndLimitSaveAndReloadShowsBoth() {
        val b = TestApp.bridge().also { bridge = it }
        ActivityScenario.launch(StrategyActivity::class.java)
        compose.waitUntil(10_000) { seen("BTCUSDT (비트)") }
        // Waits for the loaded field to become editable, not just to appear.
        enabled("롱 한도 (%)")
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick() // BTC's "사용" switch (0 is the common one)
        // 7 lies in the accepted range, above 0 and at most 10.
        compose.onNodeWithText("롱 한도 (%)", substring = true).performTextReplacement("7")
        // The button counts one coin change, the BTC switch, since the limit is a common value.
        compose.onNodeWithText("저장 (종목 1건", substring = true).performScrollTo().performClick()
        // Up to 15 s, because the bridge applies the request only after 2 s and the screen then
        // reloads its server values.
        compose.waitUntil(15_000) { seen("★맥에 저장 완료★") && seen("서버 값 7") }
        // The switch stays off after the reload, so the change was saved rather than reset.
        compose.onAllNodes(isToggleable())[1].assertIsOff()
        synchronized(b.world) {
            assertFalse(b.world.coins.first { it.optString("key") == "BTC" }.optBoolean("enabled"))
            assertEquals("7", b.world.common.optString("max_dir_margin_pct_long"))
        }
        // an out-of-range limit is refused on the phone and nothing is sent
        enabled("롱 한도 (%)")
        // 11 exceeds the upper bound of 10.
        compose.onNodeWithText("롱 한도 (%)", substring = true).performTextReplacement("11")
        // No coin changes are pending now, since the earlier one was saved.
        compose.onNodeWithText("저장 (종목 0건", substring = true).performScrollTo().performClick()
        compose.waitUntil(5_000) { seen("★저장 안 됨★ — 방향별 증거금 비율 한도는 0 초과 ~ 10 이하") }
        // The refused save sent no second request: still the one from before.
        assertEquals(1, synchronized(b.world) { b.world.sreqs.size })
        // The shown server value is unchanged.
        assertTrue(compose.onAllNodesWithText("서버 값 7", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    /** The screen's states, as StrategyScreen holds them, for calling the load and the save directly. */
    private class S {
        val pF = mutableStateMapOf<String, Boolean>(); val pI = mutableStateMapOf<String, String>(); val pO = mutableStateMapOf<String, String>()
        val bF = mutableStateMapOf<String, Boolean>(); val bI = mutableStateMapOf<String, String>(); val bO = mutableStateMapOf<String, String>()
        val rows = mutableStateOf(listOf<SRow>()); val result = mutableStateOf(""); val busy = mutableStateOf(true)
        val dmgOnBase = mutableStateOf<Boolean?>(null); val dmgOn = mutableStateOf(false); val dmgMax = mutableStateOf("")
        val dmgL = mutableStateOf(""); val dmgLBase = mutableStateOf<String?>(null); val dmgS = mutableStateOf(""); val dmgSBase = mutableStateOf<String?>(null)
        val mfi = mutableStateOf(""); val mfiBase = mutableStateOf<String?>(null); val lwMin = mutableStateOf(""); val lwMax = mutableStateOf("")
        val lew = mutableStateOf(""); val lewBase = mutableStateOf<String?>(null); val lxw = mutableStateOf(""); val lxwBase = mutableStateOf<String?>(null)
        /**
         * Numbered slots for the load and save parameters this test does not inspect; each slot is
         * one object handed to both calls, so what load writes is what save sees.
         */
        val i = List(6) { mutableStateOf(0) }; val s = List(12) { mutableStateOf("") }; val tnar = mutableStateOf(false); val ready = mutableStateOf(false)
        /**
         * Arguments go in the order loadStrategy declares them; reordering them would hand a value
         * to the wrong parameter.
         */
        suspend fun load() = loadStrategy(pF, pI, pO, bF, bI, bO, TestApp.app, rows, mfiBase, dmgOnBase, dmgLBase, dmgSBase, lewBase, lxwBase,
            i[0], i[1], i[2], i[3], s[0], i[4], s[1], s[2], s[3], mfi, dmgOn, s[4], dmgL, s[5], dmgS, dmgMax, s[6], lew, s[7], lxw,
            lwMin, lwMax, tnar, s[8], s[9], s[10], ready, false)
        suspend fun save() = saveStrategyChanges(pF, pI, pO, bO, bF, bI, rows, result, busy, dmgOnBase, dmgOn, dmgMax, dmgL, dmgLBase,
            dmgS, dmgSBase, mfi, mfiBase, lwMin, lwMax, lew, lewBase, lxw, lxwBase, TestApp.app, i[0], i[1], i[2], i[3], s[0], i[4],
            s[1], s[2], s[3], s[4], s[5], s[6], s[7], tnar, s[8], s[9], s[10], ready)
    }

    /**
     * Refuses each bad value without sending anything, then saves three real changes and checks
     * that only those went out, each with the value it replaces.
     */
    @Test fun saveRefusesBadValuesUnsentAndSendsOnlyTheChanged() = runBlocking {
        val b = TestApp.bridge().also { bridge = it }
        // Fills every state from the bridge's current strategy, the baseline that later edits are
        // compared with.
        val st = S(); st.load()
        assertTrue(st.ready.value)
        // Edits, saves, and restores the loaded value before the next case, then checks the
        // message prefix and that the save left busy cleared.
        fun refused(edit: () -> Unit, undo: () -> Unit, msg: String) = runBlocking {
            edit(); st.save(); undo()
            assertTrue(st.result.value, st.result.value.startsWith(msg)); assertFalse(st.busy.value)
        }
        // NaN parses as a number but is not finite, so it is refused like text.
        refused({ st.pO["BTC"] = "NaN" }, { st.pO.clear() }, "보정값은 유한한 숫자로")
        refused({ st.pO["BTC"] = "abc" }, { st.pO.clear() }, "보정값은 유한한 숫자로")
        refused({ st.dmgL.value = "0" }, { st.dmgL.value = "5" }, "★저장 안 됨★ — 방향별 증거금 비율 한도는 0 초과 ~ 10 이하")
        refused({ st.dmgS.value = "10.5" }, { st.dmgS.value = "5" }, "★저장 안 됨★ — 방향별 증거금 비율 한도는 0 초과 ~ 10 이하")
        refused({ st.mfi.value = "x" }, { st.mfi.value = "20" }, "★저장 안 됨★ — 포지션당 최대 증거금 비율이 숫자가 아닙니다")
        // The entry wait must lie between 0 and 30 s.
        refused({ st.lew.value = "31" }, { st.lew.value = "10" }, "★저장 안 됨★ — 진입 지정가 대기은 0~30초")
        // 1e999 overflows to Infinity, so it is reported as not a number.
        refused({ st.lxw.value = "1e999" }, { st.lxw.value = "15" }, "★저장 안 됨★ — 익절(PER) 지정가 대기이 숫자가 아닙니다")
        // Nothing differs from the loaded values, so nothing is sent.
        refused({}, {}, "바뀐 것이 없습니다")
        // None of the refused saves reached the bridge.
        assertEquals(0, synchronized(b.world) { b.world.sreqs.size })

        // ETH's iar goes from its loaded 8 to 9, SOL's offset from 0.2 to -0.5, and the short
        // limit from 5 to 6.
        st.pI["ETH"] = "9"; st.pO["SOL"] = "-0.5"; st.dmgS.value = "6"; st.busy.value = true
        st.save()
        assertTrue(st.result.value, st.result.value.startsWith("★맥에 저장 완료★"))
        // Exactly one request reached the bridge.
        val sent = synchronized(b.world) { b.world.sreqs.values.single().body }
        // Renders each change as key.field=now/was and sorts them, so the order of sending does
        // not matter.
        fun items(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).let { o -> "${o.optString("key")}.${o.get("field")}=${o.get("now")}/${o.get("was")}" } }.sorted()
        // Coin changes carry the value loaded before the edit as "was"; the offset is named by
        // that coin's offset_field.
        assertEquals(listOf("ETH.iar=9/8", "SOL.entry_offset_pct=-0.5/0.2"), items(sent.getJSONArray("changes")))
        // Common values are sent without a key, hence the leading dot.
        assertEquals(listOf(".max_dir_margin_pct_short=6/5"), items(sent.getJSONArray("common")))
        // After a successful save, the saved values become the new server values and the pending
        // edits are cleared.
        assertEquals("9", st.bI["ETH"]); assertEquals("6", st.dmgSBase.value); assertTrue(st.pI.isEmpty() && st.pO.isEmpty())
    }
}
