package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ── 서버 상태 로드(백그라운드). alert와 전략 health를 함께 읽음 ──
// force=true: 서버값을 필드에 다시 채움.
// force=false: 값이 로컬의 마지막-서버값 기준선에서 사용자가 편집된 상태면 필드를 덮어쓰지 않음.
suspend fun loadRoiAlertScreen(
    ctx: Context,
    cfgJson: MutableState<JSONObject?>, loadMsg: MutableState<String>,
    serverCfg: MutableState<RoiCfg?>, baseCfg: MutableState<RoiCfg?>,
    recOn: MutableState<Boolean>, lossTh: MutableState<String>, recTh: MutableState<String>,
    lvOn: MutableState<Boolean>, l1: MutableState<String>, l2: MutableState<String>, l3: MutableState<String>,
    l1On: MutableState<Boolean>, l2On: MutableState<Boolean>, l3On: MutableState<Boolean>,
    sndOn: MutableState<Boolean>, vibOn: MutableState<Boolean>,
    ready: MutableState<Boolean>, ttlSec: MutableState<Double>,
    wRead: MutableState<Boolean>, wVer: MutableState<Int?>, wOk: MutableState<Boolean?>,
    wStage: MutableState<String>, wNote: MutableState<String>,
    force: Boolean
) {
    val (code, obj) = withContext(Dispatchers.IO) { Api.alertState(ctx) }
    if (code == 200 && obj != null) {
        cfgJson.value = obj; loadMsg.value = ""
        // A missing "cfg" yields defaults: the enable and level flags come out off, while sound
        // and vibrate come out on.
        val c = obj.optJSONObject("cfg") ?: JSONObject()
        val s = RoiCfg(
            c.optString("recover_enabled") == "1",
            c.optString("recover_loss_th", "-3.0"), c.optString("recover_recover_th", "0.0"),
            c.optString("level_enabled") == "1",
            c.optString("level1", "3.0"), c.optString("level2", "4.0"), c.optString("level3", "5.0"),
            c.optString("level1_on") == "1", c.optString("level2_on") == "1", c.optString("level3_on") == "1",
            c.optString("sound", "1") == "1", c.optString("vibrate", "1") == "1"
        )
        // serverCfg always takes the latest server values, even when the fields keep the user's
        // edits.
        serverCfg.value = s
        // 기준선이 있고 현재 입력이 기준선과 다르면(= currentCfg != baseCfg)
        // 서버값으로 필드를 덮어쓰지 않음.
        val hasEdited = baseCfg.value != null && currentCfg(
            recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn) != baseCfg.value
        // The first successful load (ready still false) fills the fields even if they were edited;
        // after that, edits are kept unless force is set.
        if (force || !ready.value || !hasEdited) {
            recOn.value = s.recOn; lossTh.value = s.lossTh; recTh.value = s.recTh
            lvOn.value = s.lvOn; l1.value = s.l1; l2.value = s.l2; l3.value = s.l3
            l1On.value = s.l1On; l2On.value = s.l2On; l3On.value = s.l3On
            sndOn.value = s.snd; vibOn.value = s.vib
            // The baseline moves only when the fields are overwritten, so kept edits still differ
            // from it on the next load.
            baseCfg.value = s
            // 사운드/진동 설정 전달
            Alerts.setSoundVib(ctx, s.snd, s.vib)
        }
        ready.value = true
        // If the field is absent, this is 1800 seconds. On failure the previous value stays and is
        // still passed to syncAndPost.
        ttlSec.value = obj.optDouble("send_ttl_sec", 1800.0)
    } else {
        // 연결/파싱 실패. 이미 값을 받아 채워뒀으면 그대로 두고, 최초 1회(ready=false)만 재시도 유도.
        if (!ready.value) {
            loadMsg.value = (if (code == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP $code") +
                " — ★설정을 고치려면 먼저 현재 값을 받아야 합니다★ ([다시 조회] 를 누르십시오)"
        } else {
            loadMsg.value = if (code == -1) "맥에 연결할 수 없습니다 (입력은 그대로 둡니다)" else "불러오기 실패 HTTP $code (입력은 그대로 둡니다)"
        }
    }
    // 로드 후 알림 설정 동기화·전송(성공 여부와 무관하게 수행)
    withContext(Dispatchers.IO) { Alerts.syncAndPost(ctx, ttlSec.value) }
    // worker health — alertState와 독립적으로 읽음.
    val (sc, sj) = withContext(Dispatchers.IO) { Api.strategyState(ctx) }
    if (sc == 200 && sj != null) {
        wRead.value = true
        // isNull covers both missing and null, so neither becomes optInt's 0.
        wVer.value = if (sj.isNull("worker_ver")) null else sj.optInt("worker_ver")
        wOk.value = sj.optBoolean("worker_ok", false)
        wStage.value = sj.optString("stage")
        wNote.value = sj.optString("note")
    } else {
        // Only the read flag is cleared; the other worker fields keep their last values.
        wRead.value = false
    }
}
