package com.garvezo.phone

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/* Clears keep-screen-on on the view when the effect leaves composition; any failure is ignored. */
class KeepScreenOnEffect(val scope: DisposableEffectScope, val view: View) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps dispose from throwing, so a failed reset never interrupts leaving
        // composition.
        runCatching { view.keepScreenOn = false }
    }
}
