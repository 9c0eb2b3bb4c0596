package com.garvezo.phone

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Small read and write helpers for the RoiAlert screen's state cells, plus the
// function that assembles the current RoiCfg from the editable fields.
// The RoiCfg type is declared elsewhere in the package.

private inline fun readSt(st: MutableState<JSONObject>): JSONObject = st.value

/**
 * Readers are notified only when value is assigned. Changing the held JSONObject in place does not
 * notify them, so write a new object instead.
 */
private inline fun writeSt(st: MutableState<JSONObject>, obj: JSONObject) { st.value = obj }

private inline fun readLoadMsg(loadMsg: MutableState<String>): String = loadMsg.value

private inline fun writeLoadMsg(loadMsg: MutableState<String>, s: String) { loadMsg.value = s }

/**
 * Reading value inside a composable makes that composable recompose when the state changes.
 */
private inline fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

private inline fun writeBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

private inline fun readAskLeave(askLeave: MutableState<Boolean>): Boolean = askLeave.value

private inline fun writeAskLeave(askLeave: MutableState<Boolean>, v: Boolean) { askLeave.value = v }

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

private inline fun readBase(base: MutableState<RoiCfg>): RoiCfg = base.value

/**
 * Replaces the whole RoiCfg held by base. If the state uses the default structural-equality
 * policy, writing an equal config does not notify readers.
 */
private inline fun writeBase(base: MutableState<RoiCfg>, v: RoiCfg) { base.value = v }

private inline fun readSrv(srv: MutableState<RoiCfg>): RoiCfg = srv.value

private inline fun writeSrv(srv: MutableState<RoiCfg>, v: RoiCfg) { srv.value = v }

private inline fun readReady(ready: MutableState<Boolean>): Boolean = ready.value

private inline fun writeReady(ready: MutableState<Boolean>, v: Boolean) { ready.value = v }

private inline fun readApplied(applied: MutableState<String>): String = applied.value

private inline fun writeApplied(applied: MutableState<String>, s: String) { applied.value = s }

private inline fun readLevelsMsg(levelsMsg: MutableState<String>): String = levelsMsg.value

private inline fun writeLevelsMsg(levelsMsg: MutableState<String>, s: String) { levelsMsg.value = s }

private inline fun readLvReqVer(lvReqVer: MutableState<Int>): Int = lvReqVer.value

/**
 * Stores the number exactly as passed. Any increment or comparison happens in the caller.
 */
private inline fun writeLvReqVer(lvReqVer: MutableState<Int>, v: Int) { lvReqVer.value = v }

private inline fun readWVer(wVer: MutableState<Int?>): Int? = wVer.value

/**
 * Null is stored as given. It is a separate state from any number, so do not replace it with 0.
 */
private inline fun writeWVer(wVer: MutableState<Int?>, v: Int?) { wVer.value = v }

private inline fun readWOk(wOk: MutableState<Boolean?>): Boolean? = wOk.value

/**
 * Like wVer, this is three-state: null, true or false. Null must not be read as false.
 */
private inline fun writeWOk(wOk: MutableState<Boolean?>, v: Boolean?) { wOk.value = v }

private inline fun readWStage(wStage: MutableState<String>): String = wStage.value

private inline fun writeWStage(wStage: MutableState<String>, s: String) { wStage.value = s }

private inline fun readWNote(wNote: MutableState<String>): String = wNote.value

private inline fun writeWNote(wNote: MutableState<String>, s: String) { wNote.value = s }

private inline fun readWRead(wRead: MutableState<Boolean>): Boolean = wRead.value

private inline fun writeWRead(wRead: MutableState<Boolean>, v: Boolean) { wRead.value = v }

/**
 * Builds a RoiCfg from the current field values. Text fields are trimmed, so "5 " and "5" give the
 * same value; toggles are passed as they are. Arguments are positional and several share a type,
 * so a swapped pair such as l1 and l2 still compiles. Keep this order matched to RoiCfg's
 * parameters.
 */
private fun curCfg(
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
