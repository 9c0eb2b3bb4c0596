/*
 * Runs a Compose screen for editing return-rate alert settings that are stored on a server, and
 * keeps the screen's fields in step with that server. The screen creates every value as a
 * remembered MutableState cell and passes these cells by reference into loadRoiAlertScreen, the
 * click handlers and the small read/write helpers. A load fills the editable fields from the
 * server's "cfg" and records that snapshot as the baseline. The screen compares the current fields
 * with that baseline to decide whether there are unsaved edits, so both back handling and
 * background polling leave a user's edits alone. Save checks the inputs on the UI thread and then
 * hands a snapshot to a coroutine.
 */
package com.garvezo.phone

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ── 서버 상태 로드(백그라운드). alert와 전략 health를 함께 읽음 ──
// force=true: 서버값을 필드에 다시 채움.
// force=false: 값이 로컬의 마지막-서버값 기준선에서 사용자가 편집된 상태면 필드를 덮어쓰지 않음.
suspend fun loadRoiAlertScreen(
    ctx: Context,
    st: MutableState<JSONObject?>, loadMsg: MutableState<String>,
    serverCfg: MutableState<RoiCfg?>, baseCfg: MutableState<RoiCfg?>,
    recOn: MutableState<Boolean>, lossTh: MutableState<String>, recTh: MutableState<String>,
    lvOn: MutableState<Boolean>, l1: MutableState<String>, l2: MutableState<String>, l3: MutableState<String>,
    l1On: MutableState<Boolean>, l2On: MutableState<Boolean>, l3On: MutableState<Boolean>,
    sndOn: MutableState<Boolean>, vibOn: MutableState<Boolean>,
    ready: MutableState<Boolean>, ttlSec: MutableState<Double>,
    wRead: MutableState<Boolean>, wVer: MutableState<Int?>, wOk: MutableState<Boolean?>,
    wStage: MutableState<String>, wNote: MutableState<String>,
    force: Boolean = false
) {
    // Api.alertState is called on the IO dispatcher and returns a status code with an optional
    // JSON body; a code of -1 is reported below as a connection failure rather than as an HTTP
    // error.
    val (code, obj) = withContext(Dispatchers.IO) { Api.alertState(ctx) }
    // Only HTTP 200 with a non-null body counts as success; any other result leaves every field
    // and the baseline as they were.
    if (code == 200 && obj != null) {
        st.value = obj; loadMsg.value = ""
        // A missing "cfg" becomes an empty object, so every value falls back to its default: flags
        // compared with "1" become false, except sound and vibrate, which default to "1" and come
        // out true; thresholds become "-3.0", "0.0", "3.0", "4.0" and "5.0".
        val c = obj.optJSONObject("cfg") ?: JSONObject()
        // Arguments are positional, so their order must match RoiCfg's constructor; the thresholds
        // stay as the strings the server sent.
        val s = RoiCfg(
            c.optString("recover_enabled") == "1",
            c.optString("recover_loss_th", "-3.0"), c.optString("recover_recover_th", "0.0"),
            c.optString("level_enabled") == "1",
            c.optString("level1", "3.0"), c.optString("level2", "4.0"), c.optString("level3", "5.0"),
            c.optString("level1_on") == "1", c.optString("level2_on") == "1", c.optString("level3_on") == "1",
            c.optString("sound", "1") == "1", c.optString("vibrate", "1") == "1"
        )
        // serverCfg is updated on every successful load, even when the fields are not overwritten,
        // so it always holds the newest server values. The baseline, by contrast, holds the values
        // last copied into the fields.
        serverCfg.value = s
        // 기준선이 있고 현재 입력이 기준선과 다르면(= currentCfg != baseCfg)
        // 서버값으로 필드를 덮어쓰지 않음.
        val hasEdited = baseCfg.value != null && currentCfg(
            recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn) != baseCfg.value
        // Fields are overwritten when forced, on the first successful load (ready is still false),
        // or when nothing has been edited. Example: the baseline l1 is "3.0" and the user typed
        // "3.5", so hasEdited is true and a non-forced load keeps "3.5".
        if (force || !ready.value || !hasEdited) {
            recOn.value = s.recOn; lossTh.value = s.lossTh; recTh.value = s.recTh
            lvOn.value = s.lvOn; l1.value = s.l1; l2.value = s.l2; l3.value = s.l3
            l1On.value = s.l1On; l2On.value = s.l2On; l3On.value = s.l3On
            sndOn.value = s.snd; vibOn.value = s.vib
            // The baseline is set in the same step as the fields, so they match afterwards and the
            // screen's dirty check reads false until the next edit.
            baseCfg.value = s
            // 사운드/진동 설정 전달
            Alerts.setSoundVib(ctx, s.snd, s.vib)
        }
        // ready becomes true after the first success whether or not the fields were overwritten;
        // from then on, edited fields survive non-forced loads, and the screen enables its
        // controls.
        ready.value = true
        // Falls back to 1800.0 when the server omits send_ttl_sec; the value is handed to
        // Alerts.syncAndPost just below.
        ttlSec.value = obj.optDouble("send_ttl_sec", 1800.0)
    } else {
        // 연결/파싱 실패. 이미 값을 받아 채워뒀으면 그대로 두고, 최초 1회(ready=false)만 재시도 유도.
        loadMsg.value = loadFailText(if (code == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP $code", ready.value)
    }
    // 로드 후 알림 설정 동기화·전송(성공 여부와 무관하게 수행)
    withContext(Dispatchers.IO) { Alerts.syncAndPost(ctx, ttlSec.value) }
    // worker health — alertState와 독립적으로 읽음.
    val (sc, sj) = withContext(Dispatchers.IO) { Api.strategyState(ctx) }
    // Worker health is read independently of the alert state. On failure only wRead is cleared;
    // wVer, wOk, wStage and wNote keep their previous values, and the screen shows the "cannot
    // check" text.
    if (sc == 200 && sj != null) {
        wRead.value = true
        // isNull covers both missing and null, so neither becomes optInt's 0 or optBoolean's false.
        wVer.value = if (sj.isNull("worker_ver")) null else sj.optInt("worker_ver")
        wOk.value = if (sj.isNull("worker_ok")) null else sj.optBoolean("worker_ok")
        // optString yields an empty string for a missing key, and the screen hides stage and note
        // when they are blank.
        wStage.value = sj.optString("stage")
        wNote.value = sj.optString("note")
    } else {
        // The previous wVer is kept, so a pending level-apply line can still show the last known
        // applied number.
        wRead.value = false
    }
}


// Click and state helpers used by the alert screen: back handling, sound settings,
// reload, save and leave confirmation.

/** 변경 사항이 없고 바쁘지 않으면 바로 뒤로, 아니면 나가기 확인을 띄움. */
private fun onBackPressed(dirty: Boolean, onBack: () -> Unit, busy: MutableState<Boolean>, askLeave: MutableState<Boolean>) =
    if (!dirty && !isBusy(busy)) onBack() else setAskLeave(askLeave, true)

/** 기기 알림음 선택 화면 열기 (현재 소리·진동 상태를 같이 넘김). */
private fun openSoundSettingsClick(
    ctx: Context,
    sndOn: MutableState<Boolean>,
    vibOn: MutableState<Boolean>,
    applied: MutableState<String?>,
) {
    // A non-null string from openSoundSettings replaces the default hint in applied; a null result
    // shows the default hint.
    val r = Alerts.openSoundSettings(ctx, readSndOn(sndOn), readVibOn(vibOn))
    setApplied(applied, r ?: "알림음 선택 화면을 열었습니다 — 고른 뒤 돌아와 [시험 알림]로 확인하십시오")
}

/** 다시 불러오기 — 메시지를 지우고 바쁨 상태로 둔 뒤 코루틴에서 다시 읽음. */
private fun reloadOnClick(
    scopeUi: CoroutineScope,
    busy: MutableState<Boolean>,
    applied: MutableState<String?>,
    levelsMsg: MutableState<String?>,
    ctx: Context, st: MutableState<JSONObject?>, loadMsg: MutableState<String>, srv: MutableState<RoiCfg?>,
    base: MutableState<RoiCfg?>,
    recOn: MutableState<Boolean>, lossTh: MutableState<String>, recTh: MutableState<String>,
    lvOn: MutableState<Boolean>, l1: MutableState<String>, l2: MutableState<String>, l3: MutableState<String>,
    l1On: MutableState<Boolean>, l2On: MutableState<Boolean>, l3On: MutableState<Boolean>,
    sndOn: MutableState<Boolean>, vibOn: MutableState<Boolean>, ready: MutableState<Boolean>,
    ttlSec: MutableState<Double>, wRead: MutableState<Boolean>, wVer: MutableState<Int?>,
    wOk: MutableState<Boolean?>, wStage: MutableState<String>, wNote: MutableState<String>,
) {
    // busy is set before the coroutine starts, so the save button, all fields and the reload
    // button are disabled while the load runs. The old result and level messages are cleared so
    // they do not describe stale data. busy is also passed to runRoiAlertLoad.
    setBusy(busy, true); setApplied(applied, null); setLevelsMsg(levelsMsg, null)
    scopeUi.launch { runRoiAlertLoad(ctx, st, loadMsg, srv, base, recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn, ready, ttlSec, wRead, wVer, wOk, wStage, wNote, busy) }
}

/** 저장 — 입력을 검증하고, 통과하면 코루틴에서 저장을 진행. */
private fun saveOnClick(
    scopeUi: CoroutineScope,
    recOn: MutableState<Boolean>, lossTh: MutableState<String>, recTh: MutableState<String>,
    lvOn: MutableState<Boolean>, l1: MutableState<String>, l2: MutableState<String>, l3: MutableState<String>,
    l1On: MutableState<Boolean>, l2On: MutableState<Boolean>, l3On: MutableState<Boolean>,
    sndOn: MutableState<Boolean>, vibOn: MutableState<Boolean>,
    base: MutableState<RoiCfg?>,
    applied: MutableState<String?>, levelsMsg: MutableState<String?>, busy: MutableState<Boolean>,
    lvReqVer: MutableState<Int>, basis: String,
    ctx: Context, ready: MutableState<Boolean>, st: MutableState<JSONObject?>, loadMsg: MutableState<String>,
    srv: MutableState<RoiCfg?>,
    ttlSec: MutableState<Double>, wRead: MutableState<Boolean>, wVer: MutableState<Int?>,
    wOk: MutableState<Boolean?>, wStage: MutableState<String>, wNote: MutableState<String>,
) {
    // Snapshot of the trimmed fields at click time; this value is what gets validated and sent, so
    // edits made after the click do not change the save.
    val s = currentCfg(recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn)
    // The base config is read here, before launch, and passed to saveRoiAlert as it was at click
    // time.
    val b = baseCfg(base)
    val num = s.lossTh.toDoubleOrNull(); val rec = s.recTh.toDoubleOrNull()
    val lvs = listOf(s.l1, s.l2, s.l3).map { it.toDoubleOrNull() }
    // The branches are checked in order and only the first failure is reported. Example: with loss
    // "abc" and an empty level 2, the message names only the loss field.
    val bad = when {
        num == null || num.isInfinite() || num.isNaN() -> "손실 기준이 숫자가 아닙니다"
        rec == null || rec.isInfinite() || rec.isNaN() -> "회복 기준이 숫자가 아닙니다"
        // Recovery must be strictly above loss: loss -10 with recovery -5 passes, but equal values
        // fail.
        rec <= num -> "회복 기준은 손실 기준보다 커야 합니다"
        // This null check runs before the !! in the next two branches, so those branches cannot
        // throw.
        lvs.any { it == null || it.isInfinite() || it.isNaN() } -> "도달 기준에 숫자가 아닌 칸이 있습니다"
        // Every level must be positive: "0" or "-1" in any of the three fields rejects the save.
        lvs.any { it!! <= 0 } -> "도달 기준은 0보다 커야 합니다"
        // Levels are compared as numbers, so "3" and "3.0" both give 3.0, the set has size 2, and
        // the save is rejected. The order does not matter: "5", "3", "4" passes.
        lvs.map { it!! }.toSet().size != 3 -> "도달 기준 3개는 서로 달라야 합니다"
        else -> ""
    }
    // The failure text contains "안 됨", which the screen uses to color the message red; busy is not
    // touched, so the fields stay editable.
    if (bad.isNotEmpty()) { setApplied(applied, "★저장 안 됨★ — $bad"); setLevelsMsg(levelsMsg, null); return }
    // Setting lvReqVer to 0 hides the level-apply status line, which is shown only when the value
    // is above 0.
    setBusy(busy, true); setApplied(applied, null); setLevelsMsg(levelsMsg, null); setLvReqVer(lvReqVer, 0)
    // num and rec are non-null here because the validation passed; b is the baseline captured
    // before launch.
    scopeUi.launch { saveRoiAlert(s, basis, num, rec, lvs, ctx, b, applied, ready, levelsMsg, base, st, loadMsg, srv, recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn, ttlSec, wRead, wVer, wOk, wStage, wNote, lvReqVer, busy) }
}

/** 나가기 확인 — 확인 창을 닫고 뒤로. */
private fun leaveConfirmed(onBack: () -> Unit, askLeave: MutableState<Boolean>) { setAskLeave(askLeave, false); onBack() }


// Small read and write helpers for the RoiAlert screen's state cells, plus the
// function that assembles the current RoiCfg from the editable fields.
// The RoiCfg type is declared elsewhere in the package.

private inline fun readSt(st: MutableState<JSONObject>): JSONObject = st.value

private inline fun writeSt(st: MutableState<JSONObject>, obj: JSONObject) { st.value = obj }

private inline fun readLoadMsg(loadMsg: MutableState<String>): String = loadMsg.value

private inline fun writeLoadMsg(loadMsg: MutableState<String>, s: String) { loadMsg.value = s }

/**
 * Read by back handling, canEdit and the button labels, so one flag gates all editing and leaving.
 */
private inline fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

private inline fun setBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

private inline fun readAskLeave(askLeave: MutableState<Boolean>): Boolean = askLeave.value

private inline fun setAskLeave(askLeave: MutableState<Boolean>, v: Boolean) { askLeave.value = v }

private inline fun readRecOn(recOn: MutableState<Boolean>): Boolean = recOn.value

private inline fun writeRecOn(recOn: MutableState<Boolean>, v: Boolean) { recOn.value = v }

private inline fun readLossTh(lossTh: MutableState<String>): String = lossTh.value

private inline fun writeLossTh(lossTh: MutableState<String>, s: String) { lossTh.value = s }

private inline fun readRecTh(recTh: MutableState<String>): String = recTh.value

private inline fun writeRecTh(recTh: MutableState<String>, s: String) { recTh.value = s }

private inline fun readLvOn(lvOn: MutableState<Boolean>): Boolean = lvOn.value

private inline fun writeLvOn(lvOn: MutableState<Boolean>, v: Boolean) { lvOn.value = v }

private inline fun readL1(l1: MutableState<String>): String = l1.value

private inline fun writeL1(l1: MutableState<String>, s: String) { l1.value = s }

private inline fun readL2(l2: MutableState<String>): String = l2.value

private inline fun writeL2(l2: MutableState<String>, s: String) { l2.value = s }

private inline fun readL3(l3: MutableState<String>): String = l3.value

private inline fun writeL3(l3: MutableState<String>, s: String) { l3.value = s }

private inline fun readL1On(l1On: MutableState<Boolean>): Boolean = l1On.value

private inline fun writeL1On(l1On: MutableState<Boolean>, v: Boolean) { l1On.value = v }

private inline fun readL2On(l2On: MutableState<Boolean>): Boolean = l2On.value

private inline fun writeL2On(l2On: MutableState<Boolean>, v: Boolean) { l2On.value = v }

private inline fun readL3On(l3On: MutableState<Boolean>): Boolean = l3On.value

private inline fun writeL3On(l3On: MutableState<Boolean>, v: Boolean) { l3On.value = v }

private inline fun readSndOn(sndOn: MutableState<Boolean>): Boolean = sndOn.value

private inline fun writeSndOn(sndOn: MutableState<Boolean>, v: Boolean) { sndOn.value = v }

private inline fun readVibOn(vibOn: MutableState<Boolean>): Boolean = vibOn.value

private inline fun writeVibOn(vibOn: MutableState<Boolean>, v: Boolean) { vibOn.value = v }

private inline fun readTtlSec(ttlSec: MutableState<Double>): Double = ttlSec.value

private inline fun writeTtlSec(ttlSec: MutableState<Double>, v: Double) { ttlSec.value = v }

/**
 * Returns null until the first successful load has set a baseline.
 */
private inline fun baseCfg(base: MutableState<RoiCfg?>): RoiCfg? = base.value

private inline fun writeBase(base: MutableState<RoiCfg>, v: RoiCfg) { base.value = v }

private inline fun readSrv(srv: MutableState<RoiCfg>): RoiCfg = srv.value

private inline fun writeSrv(srv: MutableState<RoiCfg>, v: RoiCfg) { srv.value = v }

private inline fun readReady(ready: MutableState<Boolean>): Boolean = ready.value

private inline fun writeReady(ready: MutableState<Boolean>, v: Boolean) { ready.value = v }

private inline fun readApplied(applied: MutableState<String>): String = applied.value

/**
 * A null value hides the result line at the bottom of the screen.
 */
private inline fun setApplied(applied: MutableState<String?>, s: String?) { applied.value = s }

private inline fun readLevelsMsg(levelsMsg: MutableState<String>): String = levelsMsg.value

/**
 * A null value hides the message under the three level fields.
 */
private inline fun setLevelsMsg(levelsMsg: MutableState<String?>, s: String?) { levelsMsg.value = s }

private inline fun readLvReqVer(lvReqVer: MutableState<Int>): Int = lvReqVer.value

/**
 * 0 means no level push is pending; the screen shows apply progress only for values above 0.
 */
private inline fun setLvReqVer(lvReqVer: MutableState<Int>, v: Int) { lvReqVer.value = v }

private inline fun readWVer(wVer: MutableState<Int?>): Int? = wVer.value

/**
 * null means the worker reported no version or it was never read.
 */
private inline fun writeWVer(wVer: MutableState<Int?>, v: Int?) { wVer.value = v }

private inline fun readWOk(wOk: MutableState<Boolean?>): Boolean? = wOk.value

private inline fun writeWOk(wOk: MutableState<Boolean?>, v: Boolean?) { wOk.value = v }

private inline fun readWStage(wStage: MutableState<String>): String = wStage.value

private inline fun writeWStage(wStage: MutableState<String>, s: String) { wStage.value = s }

private inline fun readWNote(wNote: MutableState<String>): String = wNote.value

private inline fun writeWNote(wNote: MutableState<String>, s: String) { wNote.value = s }

private inline fun readWRead(wRead: MutableState<Boolean>): Boolean = wRead.value

private inline fun writeWRead(wRead: MutableState<Boolean>, v: Boolean) { wRead.value = v }

/**
 * Thresholds are trimmed, so " 3.0" compares equal to a baseline of "3.0" and does not count as an
 * edit. The dirty check, the edit check during loads and the save snapshot all rely on RoiCfg's
 * equality with this result.
 */
private fun currentCfg(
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
    vibOn: MutableState<Boolean>
): RoiCfg = RoiCfg(
    readRecOn(recOn),
    readLossTh(lossTh).trim(),
    readRecTh(recTh).trim(),
    readLvOn(lvOn),
    readL1(l1).trim(),
    readL2(l2).trim(),
    readL3(l3).trim(),
    readL1On(l1On),
    readL2On(l2On),
    readL3On(l3On),
    readSndOn(sndOn),
    readVibOn(vibOn)
)


/**
 * 수익률 알림 설정 화면 — 손실 회복 기준, 도달 기준 1~3, 소리·진동.
 * 떠 있는 동안 10초마다 다시 읽어(고친 입력은 그대로 둠) 봇이 공통 기준값을 적용했는지 따라간다.
 */
@Composable
fun RoiAlertScreen(onBack: () -> Unit) {
    // The context is handed to Api and Alerts calls throughout the screen.
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Click handlers launch their loads and saves in this scope, which is tied to the composition.
    val scopeUi = rememberCoroutineScope()
    val st = remember { mutableStateOf<JSONObject?>(null) }
    val loadMsg = remember { mutableStateOf("") }
    val srv = remember { mutableStateOf<RoiCfg?>(null) }
    // The baseline starts as null, so dirty stays false and back leaves at once until a load
    // succeeds.
    val base = remember { mutableStateOf<RoiCfg?>(null) }
    val recOn = remember { mutableStateOf(false) }
    val lossTh = remember { mutableStateOf("") }
    val recTh = remember { mutableStateOf("") }
    val lvOn = remember { mutableStateOf(false) }
    val l1 = remember { mutableStateOf("") }
    val l2 = remember { mutableStateOf("") }
    val l3 = remember { mutableStateOf("") }
    val l1On = remember { mutableStateOf(false) }
    val l2On = remember { mutableStateOf(false) }
    val l3On = remember { mutableStateOf(false) }
    // Sound and vibrate start from Alerts' stored values rather than false, so the switches look
    // right before the first load.
    val sndOn = remember { mutableStateOf(Alerts.soundOn(ctx)) }
    val vibOn = remember { mutableStateOf(Alerts.vibOn(ctx)) }
    // While ready is false, canEdit is false and every field and switch is disabled.
    val ready = remember { mutableStateOf(false) }
    // Matches the fallback that loadRoiAlertScreen uses when the server omits send_ttl_sec.
    val ttlSec = remember { mutableStateOf(1800.0) }
    val wRead = remember { mutableStateOf(false) }
    val wVer = remember { mutableStateOf<Int?>(null) }
    val wOk = remember { mutableStateOf<Boolean?>(null) }
    val wStage = remember { mutableStateOf("") }
    val wNote = remember { mutableStateOf("") }
    // A single flag shared by save and reload, so only one of them runs at a time from the
    // buttons.
    val busy = remember { mutableStateOf(false) }
    val applied = remember { mutableStateOf<String?>(null) }
    val levelsMsg = remember { mutableStateOf<String?>(null) }
    // Controls whether the leave dialog is shown; both the system back and the menu button can set
    // it.
    val askLeave = remember { mutableStateOf(false) }
    // The version number of a level push that the worker is expected to reach.
    val lvReqVer = remember { mutableStateOf(0) }

    // 화면이 RESUMED 인 동안만 10초마다 다시 읽음.
    LaunchedEffect(owner) {
        // repeatOnLifecycle cancels the pollRoiAlert block when the screen leaves RESUMED and
        // restarts it on return; the effect is keyed on owner, so a new owner restarts it.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pollRoiAlert(ctx, st, loadMsg, srv, base, recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn, ready, ttlSec, wRead, wVer, wOk, wStage, wNote)
        }
    }
    // Recomputed on each recomposition because it reads the state cells; while the baseline is
    // null, nothing counts as edited.
    val dirty = base.value != null && currentCfg(recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn) != base.value
    // Intercepts system back, so unsaved edits or a running operation bring up the leave dialog
    // instead of leaving.
    BackHandler { onBackPressed(dirty, onBack, busy, askLeave) }
    // Editing is allowed only after a successful load and while no save or reload is running.
    val canEdit = ready.value && !isBusy(busy)
    // 회복 기준의 바탕(당일/원금)은 화면에서 고치지 않고 맥의 값을 그대로 돌려보냄.
    val basis = st.value?.optJSONObject("cfg")?.optString("recover_basis", "DAY") ?: "DAY"

    // verticalScroll is applied before padding, so the padding lies inside the scrolling content.
    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp)) {
        SettingsHead("수익률 알림 설정", "알리기만 하며 ★주문하지 않습니다★. 판정은 맥미니가 합니다.", loadMsg.value, ready.value)
        Spacer(Modifier.height(6.dp))
        // A local copy so the nullable version can be smart-cast in the string checks below.
        val wv = wVer.value
        // Example: wRead true, wOk true, wv 7, a non-blank stage and a blank note give the normal
        // text, then " · 봇 적용 번호 7", then the stage part. The text uses the plain color only when
        // the worker was read and reported ok.
        Text(
            if (!wRead.value) "봇 상태 : 확인 불가"
            else (when (wOk.value) { true -> "봇 상태 : 정상"; false -> "★봇 상태 이상★"; null -> "봇 상태 : 확인 불가" }) + (if (wv != null) " · 봇 적용 번호 $wv" else "") +
                (if (wStage.value.isNotBlank()) " · 단계 ${wStage.value}" else "") + (if (wNote.value.isNotBlank()) " · ${wNote.value}" else ""),
            color = if (wRead.value && wOk.value == true) subColor() else warnColor(), fontSize = 12.sp,
        )
        // Shown whenever the fields differ from the baseline, the same condition that triggers the
        // leave dialog.
        if (dirty) Text("★저장하지 않은 변경이 있습니다★", color = warnColor(), fontSize = 12.sp)

        // ── 손실 회복 ──
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("손실 회복 알림", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text((if (basis == "TOTAL") "총수익률(원금 기준)" else "당일 수익률") + " 이 손실 기준 아래로 내려갔다가 회복 기준 위로 돌아오면 알립니다.",
                            color = subColor(), fontSize = 12.sp)
                    }
                    // Every switch and field is disabled while canEdit is false, which blocks
                    // edits during a load or save.
                    Switch(checked = readRecOn(recOn), onCheckedChange = { writeRecOn(recOn, it) }, enabled = canEdit)
                }
                OutlinedTextField(value = readLossTh(lossTh), onValueChange = { writeLossTh(lossTh, it) }, label = { Text("손실 기준 (%) — 예: -3.0") },
                    singleLine = true, enabled = canEdit, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = readRecTh(recTh), onValueChange = { writeRecTh(recTh, it) }, label = { Text("회복 기준 (%) — 손실 기준보다 커야 함") },
                    singleLine = true, enabled = canEdit, modifier = Modifier.fillMaxWidth())
            }
        }

        // ── 도달 기준 ──
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("당일 수익률 도달 알림", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("기준값 3개는 ★공통 기준값★ 입니다 — 맥에 저장된 뒤 봇에 전달됩니다.", color = subColor(), fontSize = 12.sp)
                    }
                    Switch(checked = readLvOn(lvOn), onCheckedChange = { writeLvOn(lvOn, it) }, enabled = canEdit)
                }
                // Each row pairs a level field with its own on/off switch, so the three rows
                // render the same way.
                listOf(Triple("1", l1, l1On), Triple("2", l2, l2On), Triple("3", l3, l3On)).forEach { (n, lv, on) ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Writes the cell directly, which has the same effect as the
                        // writeL1–writeL3 helpers.
                        OutlinedTextField(value = lv.value, onValueChange = { lv.value = it }, label = { Text("도달 기준 $n (%)") },
                            singleLine = true, enabled = canEdit, modifier = Modifier.weight(1f))
                        Switch(checked = on.value, onCheckedChange = { on.value = it }, enabled = canEdit, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                val lm = levelsMsg.value
                // Messages that begin with "★" are colored as warnings.
                if (lm != null) Text(lm, color = if (lm.startsWith("★")) warnColor() else subColor(), fontSize = 12.sp)
                // 봇 전달 번호를 받은 뒤에는 봇 적용 번호가 따라올 때까지 표시함(10초마다 다시 읽음).
                if (lvReqVer.value > 0) {
                    // Counts as applied once the worker version is read and has reached the pushed
                    // number. Example: with lvReqVer 12, wv 11 is still waiting and wv 12 is done.
                    val done = wRead.value && wv != null && wv >= lvReqVer.value
                    Text(if (done) "공통 기준값 봇 적용 확인 — 봇 적용 번호 $wv"
                        else "★공통 기준값 봇 적용 대기★ — 봇 전달 번호 ${lvReqVer.value} · 봇 적용 번호 ${wv ?: "확인 중"}",
                        color = if (done) fgColor("blue") else warnColor(), fontSize = 12.sp)
                }
            }
        }

        // ── 소리 · 진동 ──
        Spacer(Modifier.height(12.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Text("소리 · 진동", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("소리", fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(checked = readSndOn(sndOn), onCheckedChange = { writeSndOn(sndOn, it) }, enabled = canEdit)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("진동", fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(checked = readVibOn(vibOn), onCheckedChange = { writeVibOn(vibOn, it) }, enabled = canEdit)
                }
                // This button is not gated by canEdit, so the device sound settings can be opened
                // before the first load.
                OutlinedButton(onClick = { openSoundSettingsClick(ctx, sndOn, vibOn, applied) }, modifier = Modifier.fillMaxWidth()) { Text("알림음 선택 (기기 설정)") }
                // 시험 알림은 저장된 소리·진동 설정으로 울림.
                OutlinedButton(onClick = { setApplied(applied, Alerts.testNotify(ctx) ?: "시험 알림을 올렸습니다 — 저장된 소리·진동 설정으로 울립니다") },
                    modifier = Modifier.fillMaxWidth()) { Text("시험 알림") }
            }
        }

        // Any message containing "안 됨" is shown in red, which covers the validation failure text
        // from saveOnClick; all other messages are blue.
        val ap = applied.value
        if (ap != null) {
            Spacer(Modifier.height(10.dp))
            Text(ap, color = if (ap.contains("안 됨")) fgColor("red") else fgColor("blue"), fontSize = 13.sp)
        }
        Spacer(Modifier.height(14.dp))
        // Enabled only when canEdit is true; the label switches to the busy text while an
        // operation runs.
        Button(onClick = {
            saveOnClick(scopeUi, recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn, base, applied, levelsMsg, busy,
                lvReqVer, basis, ctx, ready, st, loadMsg, srv, ttlSec, wRead, wVer, wOk, wStage, wNote)
        }, enabled = canEdit, modifier = Modifier.fillMaxWidth()) { Text(if (isBusy(busy)) "처리 중…" else "저장") }
        Spacer(Modifier.height(6.dp))
        // Enabled whenever nothing is busy, even before the first load, so a failed initial load
        // can be retried.
        OutlinedButton(onClick = {
            reloadOnClick(scopeUi, busy, applied, levelsMsg, ctx, st, loadMsg, srv, base, recOn, lossTh, recTh, lvOn, l1, l2, l3,
                l1On, l2On, l3On, sndOn, vibOn, ready, ttlSec, wRead, wVer, wOk, wStage, wNote)
        }, enabled = !isBusy(busy), modifier = Modifier.fillMaxWidth()) { Text("다시 조회 (편집 취소)") }
        Spacer(Modifier.height(14.dp))
        // Goes through the same check as system back, so unsaved edits or a running operation ask
        // before leaving.
        Button(onClick = { onBackPressed(dirty, onBack, busy, askLeave) }, modifier = Modifier.fillMaxWidth()) { Text("← 메뉴") }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog receives the busy flag; dismissing it only clears askLeave, while confirming
    // clears askLeave and then calls onBack.
    if (readAskLeave(askLeave)) LeaveDialog(isBusy(busy), "저장·조회", { setAskLeave(askLeave, false) }) { leaveConfirmed(onBack, askLeave) }
}
