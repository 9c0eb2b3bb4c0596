/*
 * Thin alias that passes the close-all state holders straight to poll.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun closeAllPoll(step: MutableState<CloseStep>, ctx: Context, cmdId: MutableState<String>,
    state: MutableState<String>, detail: MutableState<List<String>>) = poll(step, ctx, cmdId, state, detail)
