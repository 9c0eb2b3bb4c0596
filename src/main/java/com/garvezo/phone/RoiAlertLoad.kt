/*
 * Performs one forced reload of the alert screen state, then clears the caller's busy flag. All
 * arguments except busy pass unchanged to loadRoiAlertScreen.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * busy is not passed on; this function only ever sets it to false.
 */
suspend fun runRoiAlertLoad(ctx: Context, st: MutableState<JSONObject?>, loadMsg: MutableState<String>, srv: MutableState<RoiCfg?>,
                            base: MutableState<RoiCfg?>, recOn: MutableState<Boolean>, lossTh: MutableState<String>,
                            recTh: MutableState<String>, lvOn: MutableState<Boolean>, l1: MutableState<String>, l2: MutableState<String>,
                            l3: MutableState<String>, l1On: MutableState<Boolean>, l2On: MutableState<Boolean>, l3On: MutableState<Boolean>,
                            sndOn: MutableState<Boolean>, vibOn: MutableState<Boolean>, ready: MutableState<Boolean>,
                            ttlSec: MutableState<Double>, wRead: MutableState<Boolean>, wVer: MutableState<Int?>, wOk: MutableState<Boolean?>,
                            wStage: MutableState<String>, wNote: MutableState<String>, busy: MutableState<Boolean>) {
    // The finally block resets busy even if the load throws or the coroutine is cancelled; force =
    // true is what separates this call from the one in pollRoiAlert.
    try { loadRoiAlertScreen(ctx, st, loadMsg, srv, base, recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn, ready, ttlSec, wRead, wVer, wOk, wStage, wNote, force = true) }
    finally { busy.value = false }
}
