/*
 * Forwards mv to Api.holdExitMode, returning its pair unchanged.
 */
package com.garvezo.phone

import android.content.Context
import org.json.JSONObject

suspend fun alertsScreenHoldExitMode(
    context: Context,
    mv: String,
): Pair<Int, JSONObject?> = Api.holdExitMode(context, mv)
