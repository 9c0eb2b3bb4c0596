/*
 * Suspends while Api.strategyConfig runs with the request JSON on the IO dispatcher, returning its
 * result.
 */
package com.garvezo.phone

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchStrategyConfig(ctx: Context, req: JSONObject) = withContext(Dispatchers.IO) { Api.strategyConfig(ctx, req) }
