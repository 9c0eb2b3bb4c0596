package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts loading the alert history in the UI scope.
private fun launchAlertHistory(scopeUi: CoroutineScope, ctx: Context,
    tab: MutableState<String>, serverNow: MutableState<Double>, unackCount: MutableState<Int>,
    ackCount: MutableState<Int>, items: MutableState<List<AlertEvent>>, msg: MutableState<String?>) {
    // Returns at once, discarding the Job; results arrive through the passed states, and
    // cancelling scopeUi cancels the load.
    scopeUi.launch { alertHistoryLoad(ctx, tab, serverNow, unackCount, ackCount, items, msg) }
}
