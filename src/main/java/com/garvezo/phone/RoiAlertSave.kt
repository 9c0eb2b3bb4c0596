/*
 * Saves the ROI alert settings in two stages and reports each outcome only by writing Korean
 * status text into the Compose states passed in. The alert config is sent first, and sound and
 * vibration are applied on the phone only if the reply confirms the save. After that, if the three
 * level thresholds differ from the baseline b, a common-threshold change request is sent under a
 * generated request id. That request is then polled for a final state, and the screen is reloaded
 * through loadRoiAlertScreen. The finally block clears busy whichever path ends the call,
 * including the early return and cancellation.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/* 알림 조건 저장 → 소리·진동 반영 → 공통 기준값 요청 → 결과 폴링 → 저장되면 base 갱신 → 다시 조회. */
suspend fun saveRoiAlert(
    s: RoiCfg,
    basis: String,
    dLoss: Double?,
    dRec: Double?,
    dL: List<Double?>,
    ctx: Context,
    b: RoiCfg?,
    applied: MutableState<String?>,
    ready: MutableState<Boolean>,
    levelsMsg: MutableState<String?>,
    base: MutableState<RoiCfg?>,
    st: MutableState<JSONObject?>,
    loadMsg: MutableState<String>,
    srv: MutableState<RoiCfg?>,
    recOn: MutableState<Boolean>,
    lossTh: MutableState<String>,
    recTh: MutableState<String>,
    lvOn: MutableState<Boolean>,
    l1: MutableState<String>,
    l2: MutableState<String>,
    l3: MutableState<String>,
    l1On: MutableState<Boolean>,
    l2On: MutableState<Boolean>,
    l3On: MutableState<Boolean>,
    sndOn: MutableState<Boolean>,
    vibOn: MutableState<Boolean>,
    ttlSec: MutableState<Double>,
    wRead: MutableState<Boolean>,
    wVer: MutableState<Int?>,
    wOk: MutableState<Boolean?>,
    wStage: MutableState<String>,
    wNote: MutableState<String>,
    lvReqVer: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    try {
        // The !! operators throw when dLoss, dRec or any of dL[0..2] is null, and dL needs at
        // least three entries; either failure lands in the Throwable handler as an
        // unexpected-error message. The booleans come from s, while basis and the numbers come
        // from the parameters.
        val cfg = JSONObject()
            .put("recover_enabled", s.recOn).put("recover_basis", basis)
            .put("recover_loss_th", dLoss!!).put("recover_recover_th", dRec!!)
            .put("level_enabled", s.lvOn)
            .put("level1", dL[0]!!).put("level2", dL[1]!!).put("level3", dL[2]!!)
            .put("level1_on", s.l1On).put("level2_on", s.l2On).put("level3_on", s.l3On)
            .put("sound", s.snd).put("vibrate", s.vib)
        val (c, o) = withContext(Dispatchers.IO) { fetchAlertConfig(ctx, cfg) }
        // A 200 alone is not enough: a missing body or a saved value other than true goes to the
        // failure branch.
        if (c == 200 && o?.optBoolean("saved") == true) {
            Alerts.setSoundVib(ctx, s.snd, s.vib)
            applied.value = "★알림 조건·소리 저장 완료★ — 회복 기준 · 기준별 켜고 끄기 · 소리 · 진동"
            // A missing baseline or a screen that is not ready skips the level request entirely,
            // as reported at 137.
            if (b != null && ready.value) {
                // This compares the text fields, so "1.0" against "1" counts as a change and sends
                // a request.
                if (s.l1 == b.l1 && s.l2 == b.l2 && s.l3 == b.l3) {
                    // The baseline still advances to s, because the other alert settings were just
                    // saved.
                    base.value = s
                    levelsMsg.value = "공통 기준값 : 바꿀 것이 없습니다"
                    loadRoiAlertScreen(
                        ctx, st, loadMsg, srv, base, recOn, lossTh, recTh, lvOn, l1, l2, l3,
                        l1On, l2On, l3On, sndOn, vibOn, ready, ttlSec, wRead, wVer, wOk, wStage, wNote,
                    )
                    return
                }
                // This produces an id like "PHONELV-<millis>-4821", with a suffix from 1000 to
                // 9999 inclusive. The same id is reused for every poll.
                val rid = "PHONELV-" + System.currentTimeMillis() + "-" + (1000..9999).random()
                // "was" parses b's texts, so any value that is not numeric goes in as null.
                val lvBody = JSONObject()
                    .put("req_id", rid)
                    .put(
                        "common", JSONArray().put(
                            JSONObject()
                                .put("field", "daily_roi_alert_thresholds")
                                .put("now", JSONArray(dL.map { it!! }))
                                .put(
                                    "was", JSONArray(
                                        listOf(
                                            b.l1.toDoubleOrNull(),
                                            b.l2.toDoubleOrNull(),
                                            b.l3.toDoubleOrNull(),
                                        ),
                                    ),
                                ),
                        ),
                    )
                val (lvCode, lvResp) = withContext(Dispatchers.IO) { fetchStrategyConfig(ctx, lvBody) }
                if (lvCode == 200 && lvResp?.optBoolean("accepted") == true) {
                    levelsMsg.value = "공통 기준값 : 요청 접수 — 맥이 저장하기를 기다립니다"
                    var reached = false
                    var tries = 0
                    // 1초 간격으로 최대 30번 결과를 확인한다
                    while (tries < 30) {
                        // Each wait comes before its check, so the first result is read a second
                        // after acceptance, and a full run takes at least 30 seconds.
                        delay(1000)
                        val (rc, ro) = withContext(Dispatchers.IO) { fetchStrategyResult(ctx, rid) }
                        val stt = ro?.optString("state") ?: ""
                        // A non-200 reply, a missing state, PENDING or TAKEN all mean keep
                        // polling.
                        if (rc == 200 && stt.isNotEmpty() && stt != "PENDING" && stt != "TAKEN") {
                            val why = ro?.optString("reason") ?: ""
                            // When either number is missing it defaults to 0 and is left out of
                            // the text at 106. For example, fv=3 and pv=0 give " · 파일 저장 번호 3".
                            val fv = ro?.optInt("file_ver", 0) ?: 0
                            val pv = ro?.optInt("ver", 0) ?: 0
                            lvReqVer.value = pv
                            val vn = (if (fv > 0) " · 파일 저장 번호 " + fv else "") + (if (pv > 0) " · 봇 전달 번호 " + pv else "")
                            // Unknown states fall to the not-saved text, without the version
                            // numbers.
                            levelsMsg.value = when (stt) {
                                "SAVED" -> "★공통 기준값 — 맥 저장 완료★ — " + why + vn
                                "SAVED_NOPUSH" -> "★공통 기준값 파일 저장 완료 · 봇 전달 실패★ — " + why + vn
                                "PARTIAL" -> "★공통 기준값 일부만 저장★ — " + why + vn
                                "PARTIAL_NOPUSH" -> "★일부만 저장 · 봇 전달 실패★ — " + why + vn
                                else -> "★공통 기준값 저장 안 됨★ — " + why
                            }
                            // Only SAVED and SAVED_NOPUSH advance the baseline. After a PARTIAL
                            // state, the next save still compares against the old levels.
                            if (stt.startsWith("SAVED")) {
                                base.value = s
                            }
                            reached = true
                            break
                        }
                        tries++
                    }
                    if (!reached) {
                        levelsMsg.value = "★공통 기준값 — 결과를 확인하지 못했습니다★ (입력은 그대로 둡니다 · 맥 상태를 확인하십시오)"
                    }
                    // The screen reloads whether or not a final state was reached.
                    loadRoiAlertScreen(
                        ctx, st, loadMsg, srv, base, recOn, lossTh, recTh, lvOn, l1, l2, l3,
                        l1On, l2On, l3On, sndOn, vibOn, ready, ttlSec, wRead, wVer, wOk, wStage, wNote,
                    )
                } else {
                    levelsMsg.value = when (lvCode) {
                        -1 -> "★공통 기준값 저장 안 됨★ — 맥에 연결할 수 없습니다"
                        404 -> "★공통 기준값 저장 안 됨★ — 이 봇에는 이 통로가 없습니다 (맥 재시작이 필요합니다)"
                        else -> "★공통 기준값 저장 안 됨★ — " + Api.errorOr(lvResp, "HTTP $lvCode")
                    }
                }
            } else {
                levelsMsg.value = "공통 기준값 : ★보내지 않았습니다★ — 맥에서 기준값을 아직 받지 못했습니다 (조회 후 다시 저장하십시오)"
            }
        } else {
            // A failed config save stops here, with no level request and no local sound or
            // vibration change.
            applied.value = if (c == -1) "★적용 안 됨★ — 맥에 연결할 수 없습니다" else "★적용 안 됨★ — " + Api.errorOr(o, "HTTP $c")
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation working instead of showing it as an error.
        throw e
    } catch (e: Throwable) {
        applied.value = "★적용 안 됨★ — 예상 못 한 오류 (" + (e.message ?: e.toString()) + ")"
    } finally {
        busy.value = false
    }
}
