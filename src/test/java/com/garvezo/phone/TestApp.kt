package com.garvezo.phone

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import stubs.bridge.BridgeServer
import stubs.host.Host

/**
 * Test helper: the app's process started as Android starts it (Host.install), with the bridge
 * stand-in on a free port of this machine and the app's server setting pointed at it.
 */
object TestApp {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun bridge(paired: Boolean = true): BridgeServer {
        Host.install(app)
        val b = BridgeServer(0).start()
        checkNotNull(Prefs.saveBase(app, "127.0.0.1:${b.port}"))
        if (paired) Api.pair(app, b.pairCode, "test")?.let { error("pairing failed: $it") }
        return b
    }
}
