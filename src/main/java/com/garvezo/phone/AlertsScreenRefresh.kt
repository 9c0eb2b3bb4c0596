/*
 * Polls alertsScreenLoad every ten seconds while the calling coroutine scope is active, handing it
 * the context and the same twenty-one state holders on every round. The loop matches
 * alertHistoryScreenRefresh in timing and stopping, differing only in the load function and its
 * arguments.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

suspend fun CoroutineScope.alertsScreenRefresh(
    context: Context,
    st: MutableState<JSONObject?>, msg: MutableState<String>, lvSum: MutableState<String>, recSum: MutableState<String>, sndSum: MutableState<String>,
    exitModeSaved: MutableState<String>, exitModeApplied: MutableState<String>, exitModePending: MutableState<Boolean>, exitModeBusy: MutableState<String>,
    exitModeStage: MutableState<String>, exitModeWait: MutableState<Boolean?>, dpgTarget: MutableState<String>, dpgDrop: MutableState<String>, dpgPhase: MutableState<String>,
    trailSynced: MutableState<Boolean?>, holdOn: MutableState<Boolean?>, holdTarget: MutableState<String>, holdTrail: MutableState<String>, holdReason: MutableState<String>,
    holdNeedsAck: MutableState<Boolean>, unackN: MutableState<Int?>,
) {
    // Reload every 10 seconds while the scope is active
    while (isActive) {
        // The call is positional, so these arguments must stay in alertsScreenLoad's parameter
        // order.
        alertsScreenLoad(
            context, st, msg, lvSum, recSum, sndSum,
            exitModeSaved, exitModeApplied, exitModePending, exitModeBusy,
            exitModeStage, exitModeWait, dpgTarget, dpgDrop, dpgPhase,
            trailSynced, holdOn, holdTarget, holdTrail, holdReason,
            holdNeedsAck, unackN
        )
        // The pause follows each load, so the first load happens immediately.
        delay(10000L)
    }
}
