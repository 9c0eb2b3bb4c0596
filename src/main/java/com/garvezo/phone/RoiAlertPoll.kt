/*
 * Keeps the alert screen state fresh by calling loadRoiAlertScreen in a loop with a fixed pause
 * between calls. It writes no state itself, and unlike runRoiAlertLoad it passes no force
 * argument. The loop ends when the receiving scope is cancelled or a load throws.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

// Reloads the alert state every 10 s for as long as the scope stays active.
suspend fun CoroutineScope.pollRoiAlert(ctx: Context, st: MutableState<JSONObject?>, loadMsg: MutableState<String>, srv: MutableState<RoiCfg?>,
                                        base: MutableState<RoiCfg?>, recOn: MutableState<Boolean>, lossTh: MutableState<String>,
                                        recTh: MutableState<String>, lvOn: MutableState<Boolean>, l1: MutableState<String>,
                                        l2: MutableState<String>, l3: MutableState<String>, l1On: MutableState<Boolean>,
                                        l2On: MutableState<Boolean>, l3On: MutableState<Boolean>, sndOn: MutableState<Boolean>,
                                        vibOn: MutableState<Boolean>, ready: MutableState<Boolean>, ttlSec: MutableState<Double>,
                                        wRead: MutableState<Boolean>, wVer: MutableState<Int?>, wOk: MutableState<Boolean?>,
                                        wStage: MutableState<String>, wNote: MutableState<String>) {
    // isActive is checked once per cycle, and a cancellation during the pause also ends the loop
    // because delay throws.
    while (isActive) {
        // A load runs before the first wait, so state refreshes as soon as polling starts.
        loadRoiAlertScreen(ctx, st, loadMsg, srv, base, recOn, lossTh, recTh, lvOn, l1, l2, l3, l1On, l2On, l3On, sndOn, vibOn, ready, ttlSec, wRead, wVer, wOk, wStage, wNote)
        // The load's own time adds to this, so cycle starts are at least 10 s apart.
        delay(10_000)
    }
}
