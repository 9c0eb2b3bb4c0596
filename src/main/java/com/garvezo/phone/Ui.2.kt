package com.garvezo.phone

import android.content.Context
import android.hardware.display.DisplayManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.view.Display

// ---------------------------------------------------------------------
// Live state: a polling loop while resumed AND the screen is on, plus a
// manual refresh. AtomicBoolean prevents overlapping requests. The
// DisplayManager check stops polling when the phone is asleep.
// ---------------------------------------------------------------------

@Composable
fun rememberLiveState(): Pair<Load?, () -> Unit> {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Load?>(null) }
    val inFlight = remember { AtomicBoolean(false) }

    // Poll only while the app is resumed (RESUMED, not STARTED) AND the
    // display is actually on.
    val lifecycleOwner = LocalLifecycleOwner.current
    val dm = remember { ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    LaunchedEffect(lifecycleOwner) {
        // The block is cancelled when the app leaves RESUMED and restarts on resume, so each
        // resume fetches at once.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (kotlinx.coroutines.currentCoroutineContext().isActive) {
                if (screenOn(dm)) {
                    fetchOnce(inFlight, ctx, state, updateWidget = true)
                }
                // The wait follows the fetch, so one cycle lasts fetch time plus LIVE_POLL_MS.
                kotlinx.coroutines.delay(Policy.LIVE_POLL_MS)
            }
        }
    }

    // Manual refresh, launched in the composition's scope.
    val refresh: () -> Unit = remember(scope, inFlight, ctx) {
        { scope.launch { fetchOnce(inFlight, ctx, state, updateWidget = true) } }
    }

    return state.value to refresh
}

/** Single fetch. Skipped silently if another request is already in flight. */
private suspend fun fetchOnce(
    inFlight: AtomicBoolean,
    ctx: Context,
    state: MutableState<Load?>,
    updateWidget: Boolean,
) {
    // A poll and a manual refresh can overlap, so the later one returns at once without fetching
    // and gives the caller no signal.
    if (!inFlight.compareAndSet(false, true)) return
    try {
        val loaded = withContext(Dispatchers.IO) { Api.getState(ctx) }
        state.value = loaded
        if (updateWidget) {
            // A widget update failure is swallowed so it never undoes the state already set.
            runCatching { BucksWidget().updateAll(ctx) }
        }
    } finally {
        // This runs even when getState throws, otherwise every later fetch would be skipped for
        // good.
        inFlight.set(false)
    }
}

private fun screenOn(dm: DisplayManager): Boolean =
    runCatching {
        val d = dm.getDisplay(Display.DEFAULT_DISPLAY)
        // A missing display counts as off.
        d != null && d.state == Display.STATE_ON
    }.getOrDefault(true) // fail open: poll if the display state can't be read
