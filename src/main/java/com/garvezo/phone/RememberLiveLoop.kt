package com.garvezo.phone

import android.content.Context
import android.hardware.display.DisplayManager
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls once a second while the scope is active, fetching only while the screen is on.
internal suspend fun CoroutineScope.rememberLiveLoop(
    dm: DisplayManager,
    busy: AtomicBoolean,
    ctx: Context,
    load: MutableState<Load?>,
) {
    while (isActive) {
        if (screenOn(dm)) fetchOnce(busy, ctx, load, false)
        // The delay runs even while the screen is off, so fetching resumes within about a second
        // of it turning on.
        delay(Policy.LIVE_POLL_MS)
    }
}
