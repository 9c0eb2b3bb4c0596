/*
 * Suspends while Api.alertConfig runs on the IO dispatcher, returning whatever that call returns.
 */
package com.garvezo.phone

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchAlertConfig(ctx: Context, cfg: JSONObject) = withContext(Dispatchers.IO) { Api.alertConfig(ctx, cfg) }
