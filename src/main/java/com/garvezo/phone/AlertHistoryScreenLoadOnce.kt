/*
 * Calls alertHistoryLoad once with the same seven arguments, unlike alertHistoryScreenRefresh,
 * which repeats that call in a loop.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun alertHistoryScreenLoadOnce(
    context: Context,
    tab: MutableState<String>,
    serverNow: MutableState<Double>,
    unackCount: MutableState<Int?>,
    ackCount: MutableState<Int?>,
    items: MutableState<List<AlertEvent>>,
    msg: MutableState<String>,
) {
    alertHistoryLoad(context, tab, serverNow, unackCount, ackCount, items, msg)
}
