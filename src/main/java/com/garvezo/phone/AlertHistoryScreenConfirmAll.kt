/*
 * Passes all ids to one Api.alertConfirmMany call, returning its pair.
 */
package com.garvezo.phone

import android.content.Context
import org.json.JSONObject

suspend fun alertHistoryScreenConfirmAll(
    context: Context,
    ids: List<String>,
): Pair<Int, JSONObject?> = Api.alertConfirmMany(context, ids)
