/*
 * Wraps the single id in a one-element list for Api.alertConfirmMany.
 */
package com.garvezo.phone

import android.content.Context
import org.json.JSONObject

suspend fun alertHistoryScreenConfirmOne(
    context: Context,
    id: String,
): Pair<Int, JSONObject?> = Api.alertConfirmMany(context, listOf(id))
