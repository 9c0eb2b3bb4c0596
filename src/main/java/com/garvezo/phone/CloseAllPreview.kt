/*
 * Gives the close-all flows one named preview reload, called after a successful clear, that passes
 * all nine arguments to loadPreview in the same order.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun closeAllPreview(
    step: MutableState<CloseStep>, msg: MutableState<String>, ctx: Context,
    targets: MutableState<List<JSONObject>>, token: MutableState<String>,
    sideClose: MutableState<Boolean>, scopeTxt: MutableState<String>,
    dataKst: MutableState<String>, cmdId: MutableState<String>
) {
    loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
}
