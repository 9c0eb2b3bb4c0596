/*
 * Fetches the result for rid through Api.strategyResult, run on the IO dispatcher.
 */
package com.garvezo.phone

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchStrategyResult(ctx: Context, rid: String) = withContext(Dispatchers.IO) { Api.strategyResult(ctx, rid) }
