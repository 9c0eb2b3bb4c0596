/*
 * Sends the pairing code and device model to Api.pair on the IO dispatcher, then clears the busy
 * flag and records the outcome in the shared Compose states.
 */
package com.garvezo.phone

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pairDevice(
    ctx: Context,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    paired: MutableState<Boolean>,
    msg: MutableState<String?>,
    onPaired: () -> Unit,
) {
    val err = withContext(Dispatchers.IO) {
        Api.pair(ctx, code.value, Build.MODEL ?: "phone")
    }
    busy.value = false
    // A null result counts as success, so the code field is cleared before onPaired runs; any
    // other value is shown as the failure reason.
    if (err == null) { paired.value = true; code.value = ""; msg.value = "연결되었습니다"; onPaired() }
    else msg.value = "실패 — $err"
}
