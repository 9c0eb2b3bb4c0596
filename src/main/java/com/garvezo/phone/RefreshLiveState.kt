/*
 * Runs one fetchOnce into load with true as its last argument, where the once-a-second polling
 * loop passes false.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun refreshLiveState(
    busy: AtomicBoolean,
    ctx: Context,
    load: MutableState<Load?>,
) { fetchOnce(busy, ctx, load, true) }
