/*
 * Robolectric tests for the close-all flow: preview, biometric confirmation, sending the close
 * command, following it to a final state, and keeping its id in Prefs so a relaunched screen
 * follows it again. The first test drives CloseAllActivity against the stub bridge and the host's
 * fingerprint stub. The others call loadPreview, closeAllPoll, closeAllClear and
 * CloseAllScreenPromptCallback directly. Class S holds the Compose states those functions read and
 * write.
 */
package com.garvezo.phone

import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bridge.BridgeServer
import stubs.host.Host

@RunWith(RobolectricTestRunner::class)
class CloseAllTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var bridge: BridgeServer? = null
    @After fun stop() { bridge?.stop() }
    private val ctx get() = TestApp.app

    private fun has(t: String) = TestApp.nodes(compose, hasText(t, substring = true)).isNotEmpty()

    @Test fun closingLongWithFingerprintEndsDoneAndKeepsShort() {
        bridge = TestApp.bridge()
        ActivityScenario.launch(CloseAllActivity::class.java).use {
            compose.waitUntil(10_000) { has("롱 일괄청산 (1)") }
            compose.onNodeWithText("롱 일괄청산 (1)").performClick()
            // Running the main looper lets the biometric prompt open before the fingerprint touch
            // is fed in.
            shadowOf(Looper.getMainLooper()).idle()
            Host.touchFingerprint()
            compose.waitUntil(20_000) { has("전량 청산 완료") }
            assertTrue(has("BTCUSDT LONG → FILLED"))
            // The finished command's id stays in Prefs until the user goes back to the start,
            // which clears it.
            val id = Prefs.pendingCmd(ctx)!!
            compose.onNodeWithText("처음으로").performClick()
            compose.waitUntil(10_000) { has("숏 일괄청산 (1)") }
            assertNull(Prefs.pendingCmd(ctx))
            assertTrue(has("대상 1건") && !has("롱 일괄청산 ("))
            // a pending id left by an earlier run is followed again instead of a new preview
            Prefs.setPendingCmd(ctx, id)
        }
        ActivityScenario.launch(CloseAllActivity::class.java).use { compose.waitUntil(10_000) { has("전량 청산 완료") } }
    }

    /**
     * One mutable state per argument of the screen's functions, so a test can drive them without
     * composing the screen.
     */
    private class S {
        val step = mutableStateOf(CloseStep.LOADING); val msg = mutableStateOf(""); val targets = mutableStateOf(emptyList<JSONObject>())
        val token = mutableStateOf(""); val side = mutableStateOf(false); val scope = mutableStateOf(""); val kst = mutableStateOf("")
        val cmd = mutableStateOf(""); val state = mutableStateOf(""); val detail = mutableStateOf(emptyList<String>())
    }
    private suspend fun S.preview() = loadPreview(step, msg, ctx, targets, token, side, scope, kst, cmd)

    @Test fun previewRefusalsAndReleaseOfUnresolvedCommand() = runBlocking {
        bridge = TestApp.bridge(paired = false)
        val s = S(); s.preview()
        assertEquals(CloseStep.BLOCKED, s.step.value); assertTrue(s.msg.value.startsWith("기기 인증이 필요합니다"))
        assertEquals("", s.cmd.value)
        bridge!!.stop(); bridge = TestApp.bridge()
        // The next close is made to end UNRESOLVED, which the poll below reports.
        bridge!!.failNextClose()
        s.preview(); assertEquals(CloseStep.READY, s.step.value); assertEquals(2, s.targets.value.size)
        // A command sent outside the screen with the preview's token is still seen by the next
        // preview as in flight, and it blocks the preview by its id.
        assertEquals(200, Api.executeClose(ctx, "cmd-u", s.token.value).first)
        s.preview() // the command still running blocks a new close
        assertEquals(CloseStep.BLOCKED, s.step.value); assertEquals("cmd-u", s.cmd.value); assertTrue(s.msg.value.contains("(cmd-u)"))
        closeAllPoll(s.step, ctx, s.cmd, s.state, s.detail)
        assertEquals("UNRESOLVED", s.state.value); assertEquals(CloseStep.FINISHED, s.step.value)
        // An UNRESOLVED command keeps blocking new previews; only closeAllClear, given the pending
        // id, releases it and returns to READY.
        s.preview(); assertEquals(CloseStep.BLOCKED, s.step.value); assertEquals("cmd-u", s.cmd.value)
        Prefs.setPendingCmd(ctx, "cmd-u")
        closeAllClear(ctx, s.cmd, s.step, s.msg, s.targets, s.token, s.side, s.scope, s.kst)
        assertEquals(CloseStep.READY, s.step.value); assertEquals("", s.cmd.value); assertNull(Prefs.pendingCmd(ctx))
    }

    private fun authOk(s: S, side: String) {
        // AuthenticationResult has no public constructor, so its single declared one is opened by
        // reflection to get a result to hand to the callback.
        val r = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(null, 2) as BiometricPrompt.AuthenticationResult
        runBlocking {
            // The callback is given the runBlocking scope, and runBlocking returns only after
            // coroutines launched in it finish, so the states are settled when authOk returns.
            CloseAllScreenPromptCallback(this, ctx, s.step, s.cmd, s.msg, side, s.token, s.state, s.detail).onAuthenticationSucceeded(r)
        }
    }

    @Test fun rejectionDropsPendingIdWhileUncertainKeepsIt() {
        bridge = TestApp.bridge()
        val s = S(); s.token.value = "wrong"
        authOk(s, "LONG") // 403 bad_or_expired_token: did not run
        assertEquals(CloseStep.BLOCKED, s.step.value); assertEquals("확인 유효시간이 지났습니다 — 다시 확인하세요.", s.msg.value)
        // A refused command did not run, so no id is kept in state or in Prefs.
        assertEquals("", s.cmd.value); assertNull(Prefs.pendingCmd(ctx))
        bridge!!.stop() // the bridge gone mid-send: receipt unknown
        authOk(s, "ALL")
        assertEquals(CloseStep.UNCERTAIN, s.step.value); assertTrue(s.msg.value.startsWith("응답이 끊겼습니다"))
        // When receipt is unknown, the id is kept both in state and in Prefs so it can be followed
        // later.
        assertTrue(s.cmd.value.isNotEmpty()); assertEquals(s.cmd.value, Prefs.pendingCmd(ctx))
        val f = S()
        CloseAllScreenPromptCallback(CoroutineScope(Dispatchers.Main), ctx, f.step, f.cmd, f.msg, "ALL", f.token, f.state, f.detail)
            .onAuthenticationError(13, "취소")
        // An authentication error before anything is sent goes back to READY with no command id.
        assertEquals(CloseStep.READY, f.step.value); assertEquals("", f.cmd.value)
    }

    @Test fun pollEndsOnlyOnTerminalStateOrTimesOut() = runTest {
        bridge = TestApp.bridge()
        val s = S(); s.cmd.value = "never-sent" // 404 every time: never terminal
        // The poll keeps asking until it gives up, then reports TIMEOUT and FINISHED.
        closeAllPoll(s.step, ctx, s.cmd, s.state, s.detail)
        assertEquals("TIMEOUT", s.state.value); assertEquals(CloseStep.FINISHED, s.step.value)
    }
}
