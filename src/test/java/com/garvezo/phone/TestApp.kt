package com.garvezo.phone

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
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

    /**
     * Under the compose test rule a screen's coroutine goes on after its Dispatchers.IO call on
     * that IO thread (the rule's dispatcher is unconfined), so compose can be observing the screen
     * there while the test reads the tree on the main thread, and then it refuses the read
     * ("performMeasureAndLayout called during measure layout", "multithreaded access to
     * SnapshotStateObserver"). Such a read is made again; any other failure stands.
     */
    fun nodes(compose: ComposeTestRule, matcher: SemanticsMatcher): List<SemanticsNode> {
        repeat(50) {
            try {
                return compose.onAllNodes(matcher).fetchSemanticsNodes()
            } catch (e: IllegalArgumentException) {
                val m = e.message.orEmpty()
                if ("during measure layout" !in m && "multithreaded access" !in m) throw e
            }
            Thread.sleep(20)
        }
        return compose.onAllNodes(matcher).fetchSemanticsNodes()
    }
}
