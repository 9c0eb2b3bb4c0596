package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val r = Alerts.openSoundSettings(ctx, isSndOn(sndOn), isVibOn(vibOn))
    // A non-null result is shown as it is. Null means the screen opened.
    setApplied(applied, r ?: "알림음 선택 화면을 열었습니다 — 고른 뒤 돌아와 [시험 알림]로 확인하십시오")
}

/** 다시 불러오기 — 메시지를 지우고 바쁨 상태로 둔 뒤 코루틴에서 다시 읽음. */
private fun reloadOnClick(
    scopeUi: CoroutineScope,
    busy: MutableState<Boolean>,
    applied: MutableState<String?>,
    levelsMsg: MutableState<String?>,
    ctx: Context, st: MutableState<String>, loadMsg: MutableState<String?>, srv: MutableState<RoiServer?>,
    base: MutableState<RoiCfg?>,
    recOn: MutableState<Boolean>, lossTh: MutableState<String>, recTh: MutableState<String>,
    lvOn: MutableState<Boolean>, l1: MutableState<String>, l2: MutableState<String>, l3: MutableState<String>,
    l1On: MutableState<Boolean>, l2On: MutableState<Boolean>, l3On: MutableState<Boolean>,
    sndOn: MutableState<Boolean>, vibOn: MutableState<Boolean>, ready: MutableState<Boolean>,
    ttlSec: MutableState<String?>, wRead: MutableState<Boolean>, wVer: MutableState<Int>,
    wOk: MutableState<Boolean>, wStage: MutableState<String>, wNote: MutableState<String>,
) {
    setBusy(busy, true); setApplied(applied, null); setLevelsMsg(levelsMsg, null)
    scopeUi.launch { reloadBlock(ctx, st, loadMsg, srv, base, recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn, ready, ttlSec, wRead, wVer, wOk, wStage, wNote, busy) }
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
    ctx: Context, ready: MutableState<Boolean>, st: MutableState<String>, loadMsg: MutableState<String?>,
    srv: MutableState<RoiServer?>,
    ttlSec: MutableState<String?>, wRead: MutableState<Boolean>, wVer: MutableState<Int>,
    wOk: MutableState<Boolean>, wStage: MutableState<String>, wNote: MutableState<String>,
) {
    val s = currentCfg(recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn)
    // The base config is read here, before launch, and passed to saveBlock as it was at click
    // time.
    val b = baseCfg(base)
    val num = s.lossTh.toDoubleOrNull(); val rec = s.recTh.toDoubleOrNull()
    val lvs = listOf(s.l1, s.l2, s.l3).map { it.toDoubleOrNull() }
    val bad = when {
        num == null || num.isInfinite() || num.isNaN() -> "손실 기준이 숫자가 아닙니다"
        rec == null || rec.isInfinite() || rec.isNaN() -> "회복 기준이 숫자가 아닙니다"
        // The !! is safe only because the two branches above already returned for null. Recovery
        // must be strictly above loss: loss -10 with recovery -5 passes, but equal values fail.
        rec!! <= num -> "회복 기준은 손실 기준보다 커야 합니다"
        lvs.any { it == null || it.isInfinite() || it.isNaN() } -> "도달 기준에 숫자가 아닌 칸이 있습니다"
        // Zero is rejected as well as negatives.
        lvs.any { it!! <= 0 } -> "도달 기준은 0보다 커야 합니다"
        // The levels are compared as parsed doubles, so "5" and "5.0" count as the same level and
        // are rejected.
        lvs.map { it!! }.toSet().size != 3 -> "도달 기준 3개는 서로 달라야 합니다"
        else -> ""
    }
    // On a failed check nothing is launched, and busy and lvReqVer are left as they were.
    if (bad.isNotEmpty()) { setApplied(applied, "★저장 안 됨★ — $bad"); setLevelsMsg(levelsMsg, null); return }
    // Busy is set and the messages are cleared before the coroutine starts, so stale text never
    // shows during the save.
    setBusy(busy, true); setApplied(applied, null); setLevelsMsg(levelsMsg, null); setLvReqVer(lvReqVer, 0)
    scopeUi.launch { saveBlock(s, basis, num, rec, lvs, ctx, b, applied, ready, levelsMsg, base, st, loadMsg, srv, recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn, ttlSec, wRead, wVer, wOk, wStage, wNote, lvReqVer, busy) }
}

/** 나가기 확인 — 확인 창을 닫고 뒤로. */
private fun leaveConfirmed(onBack: () -> Unit, askLeave: MutableState<Boolean>) { setAskLeave(askLeave, false); onBack() }
