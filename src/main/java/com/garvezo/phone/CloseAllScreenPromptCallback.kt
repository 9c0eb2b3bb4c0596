package com.garvezo.phone

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Biometric callback for the close command on one side. Every outcome is reported through the
 * MutableStates passed in.
 */
internal class CloseAllScreenPromptCallback(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val step: MutableState<CloseStep>,
    private val cmdId: MutableState<String>,
    private val msg: MutableState<String>,
    private val side: String,
    private val token: MutableState<String>,
    private val state: MutableState<String>,
    private val detail: MutableState<List<String>>,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Network calls below run on Dispatchers.IO, never the main thread.
        scope.launch {
            // Fail-safe: persist the id only AFTER the prompt succeeded and we're about
            // to send. Without it we do NOT send.
            step.value = CloseStep.SENDING
            // Each successful prompt gets a fresh id, so one confirmation maps to at most one sent
            // command.
            cmdId.value = UUID.randomUUID().toString()
            // If storing the id fails, the command is never sent and the id is wiped, so nothing
            // is left pending.
            if (!Prefs.setPendingCmd(ctx, cmdId.value)) {
                msg.value = "명령 식별자를 저장하지 못했습니다 — ★전송하지 않았습니다★"
                cmdId.value = ""
                step.value = CloseStep.BLOCKED
                return@launch
            }

            val (code, o) = withContext(Dispatchers.IO) {
                closeAuthenticated(side, ctx, cmdId, token)
            }

            when {
                // Ambiguous (-1 transport, >=500 5xx): receipt unknown.
                // Clear nothing and resend nothing; ask the server with the same command id.
                code == -1 || code >= 500 -> {
                    msg.value = if (code == -1)
                        "응답이 끊겼습니다 — ★접수 여부 미확정★. 자동 재전송하지 않습니다."
                    else
                        "서버 오류(HTTP $code) — ★접수 여부 미확정★. 자동 재전송하지 않습니다."
                    step.value = CloseStep.UNCERTAIN
                    // One status lookup with the same id. Unless it returns 200 with a body, the
                    // step stays UNCERTAIN and the id stays pending.
                    val st = withContext(Dispatchers.IO) { Api.closeStatus(ctx, cmdId.value) }
                    if (st.first == 200 && st.second != null) {
                        state.value = st.second!!.optString("state", "")
                        closeAllPoll(step, ctx, cmdId, state, detail)
                    }
                }
                // Accepted: follow the command's status.
                code == 200 && o != null -> {
                    state.value = o.optString("state", "")
                    closeAllPoll(step, ctx, cmdId, state, detail)
                }
                else -> {
                    // The server's error code is shown when there is one; without a body, the HTTP
                    // status is shown instead.
                    val err = Api.errorOr(o, "HTTP $code")
                    msg.value = when (err) {
                        "not_found" -> "이 맥은 ★방향 청산을 지원하지 않습니다★ (봇 업데이트·재기동 필요) — 실행하지 않았습니다."
                        "target_changed" -> "대상이 바뀌었습니다 — ★실행하지 않았습니다★. 다시 확인하세요."
                        "scope_changed" -> "계정 또는 모드가 바뀌었습니다 — 실행하지 않았습니다."
                        "unresolved_open" -> "이전 명령이 미확정입니다."
                        "no_target_for_side" -> "그 방향의 대상이 없습니다 — 실행하지 않았습니다."
                        "bad_or_expired_token" -> "확인 유효시간이 지났습니다 — 다시 확인하세요."
                        "bad_side" -> "방향 지정이 잘못되었습니다 — 실행하지 않았습니다."
                        else -> "실행 실패 — $err"
                    }
                    // A 4xx is a deterministic rejection: the command did not run,
                    // so drop the pending id instead of polling it.
                    if (code in 400..499) {
                        Prefs.clearPendingCmd(ctx)
                        cmdId.value = ""
                    }
                    // Outside 400..499, for example a 200 with no body, the pending id is kept.
                    step.value = CloseStep.BLOCKED
                }
            }
        }
    }
    /**
     * No id is created or sent on this path; the step simply returns to READY.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        msg.value = "인증 취소/실패 — 실행하지 않았습니다"
        step.value = CloseStep.READY
    }
}
