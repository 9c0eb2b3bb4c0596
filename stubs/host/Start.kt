/*
 * The start (stubs/host): runs the app under Robolectric, its host here, against the stand-ins.
 * It brings up the bridge and exchange stand-ins, sets the device up (Host.install), places a
 * widget, starts an activity of the app through Android and lets the app's own loops run in real
 * time for a number of seconds, doing the user's steps it is given. It prints the screen's visible
 * text every few seconds and at the end, writes a PNG of the screen, and prints the notifications
 * the app posted and the widget's text. Not a test: the test suite never runs it. README: how to run.
 *
 * -Dstart.seconds=30          how long the app runs
 * -Dstart.activity=ChartActivity   the activity to start (default MainActivity)
 * -Dstart.bridge=8777         the bridge stand-in's port; "off" runs with no bridge
 * -Dstart.steps="wait:3;tap:페어링;type:페어링 코드=@code;tap:연결;touch;back;push;widget"
 *     tap:TEXT (a node showing TEXT), toggle:TEXT (the first switch/checkbox after it), type:LABEL=VALUE (@code: the bridge's pairing code),
 *     wait:SECONDS, touch (finger on the sensor), back, widget (a widget refresh), tapwidget:TEXT
 * -Dstart.shot=target/start.png
 */
package stubs.host

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import stubs.bridge.BridgeServer
import stubs.market.MarketServer
import java.io.File
import java.time.Clock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private var bridge: BridgeServer? = null
    private var widgetId = 0

    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "20").toLong()
        val bridgeArg = System.getProperty("start.bridge", "8777")
        bridge = if (bridgeArg == "off") null else BridgeServer(bridgeArg.toInt()).start()
        bridge?.let { println("start: bridge stand-in at http://127.0.0.1:${it.port}, pairing code ${it.pairCode}") }
            ?: println("start: no bridge (it is down)")
        // The app's clock is Robolectric's; it is set to the wall clock and then kept in step with it.
        SystemClock.setCurrentTimeMillis(Clock.systemUTC().millis())
        val market = MarketServer().start()
        com.garvezo.phone.Market.base = market.baseHttp
        try {
            Host.install(app)
            Host.fcmToken(app, "host-fcm-" + java.util.UUID.randomUUID())
            if (bridge != null && bridge!!.port != 8777) com.garvezo.phone.Prefs.saveBase(app, "http://127.0.0.1:${bridge!!.port}")
            widgetId = Host.placeWidget(app)
            val cls = Class.forName("com.garvezo.phone." + System.getProperty("start.activity", "MainActivity"))
            @Suppress("UNCHECKED_CAST")
            open(Intent(app, cls as Class<Activity>))
            val steps = ArrayDeque(System.getProperty("start.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() })
            val end = System.currentTimeMillis() + seconds * 1000
            var nextPrint = System.currentTimeMillis() + 5000
            var waitUntil = 0L
            while (System.currentTimeMillis() < end) {
                tick()
                val now = System.currentTimeMillis()
                if (steps.isNotEmpty() && now >= waitUntil) {
                    val s = steps.removeFirst()
                    println("start: step $s")
                    waitUntil = step(s)
                }
                if (now >= nextPrint) { printScreen(); nextPrint = now + 5000 }
            }
            printScreen()
            shot()
            val nm = app.getSystemService(NotificationManager::class.java)
            println("start: notifications posted (${shadowOf(nm).allNotifications.size}):")
            for (n in shadowOf(nm).allNotifications) {
                println("  [${n.channelId}] ${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")}")
            }
            println("start: widget: " + Host.widgetText(app, widgetId))
            ShadowLog.getLogs().filter { it.type >= Log.ERROR }.forEach { println("start: log ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
        } finally {
            bridge?.stop(); market.stop()
        }
    }

    /** Lets the app run for about 50 ms of real time: its main looper, clock and background work. */
    private fun tick() {
        Thread.sleep(50)
        val now = Clock.systemUTC().millis()
        // Runs what fell due, a bounded number of tasks: a popup's frames can keep asking for more.
        ShadowSystemClock.advanceBy(Duration.ofMillis((now - System.currentTimeMillis()).coerceAtLeast(1L)))
        val main = shadowOf(Looper.getMainLooper())
        var budget = 5000
        while (budget-- > 0 && !main.isIdle) main.runOneTask()
        bridge?.takePushes()?.forEach { Host.deliverPush(app, it) }
        // An activity the app started (a button, a notification's or widget's tap) comes to the front.
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.packageName == app.packageName) open(next)
        }
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            stack.removeLast().pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
    }

    private fun open(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        stack.addLast(Robolectric.buildActivity(cls, intent).setup())
        println("start: showing ${cls.simpleName}")
    }

    /** One user step; returns when the next may run. */
    private fun step(s: String): Long {
        val (verb, arg) = s.substringBefore(':') to s.substringAfter(':', "")
        when (verb) {
            "wait" -> return System.currentTimeMillis() + (arg.toDouble() * 1000).toLong()
            "tap" -> {
                val all = nodes()
                val n = all.firstOrNull { text(it) == arg && clickable(it) != null }
                    ?: all.firstOrNull { text(it).contains(arg) && clickable(it) != null }
                val c = n?.let { clickable(it) }
                if (c == null) println("start: nothing to tap showing \"$arg\"")
                else c.config[SemanticsActions.OnClick].action?.invoke()
            }
            "type" -> {
                val label = arg.substringBefore('='); var value = arg.substringAfter('=')
                if (value == "@code") value = bridge?.pairCode ?: ""
                val n = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && text(it).contains(label) }
                if (n == null) println("start: no field labelled \"$label\"")
                else n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
            }
            "toggle" -> { // toggle:TEXT flips the first switch or checkbox after the node showing TEXT
                val all = nodes(); val i = all.indexOfFirst { text(it).contains(arg) }
                val n = if (i < 0) null else all.drop(i + 1).firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                if (n == null) println("start: nothing to toggle after \"$arg\"") else n.config[SemanticsActions.OnClick].action?.invoke()
            }
            "touch" -> Host.touchFingerprint()
            "failclose" -> bridge?.failNextClose() // the bridge's next close command ends UNRESOLVED
            "back" -> (stack.lastOrNull()?.get() as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
            "widget" -> Host.placeWidget(app).also { widgetId = it }
            "tapwidget" -> {
                val v = Host.widgetView(app, widgetId)?.let { findText(it, arg) }
                if (v == null) println("start: no widget part showing \"$arg\"") else clickUp(v)
            }
            else -> println("start: unknown step $s")
        }
        return System.currentTimeMillis() + 700
    }

    private fun findText(v: View, t: String): View? =
        if (v is android.widget.TextView && v.text.contains(t)) v
        else if (v is android.view.ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), t) }
        else null

    private fun clickUp(v: View) {
        var x: View? = v
        while (x != null && !x.hasOnClickListeners()) x = x.parent as? View
        x?.performClick()
    }

    /** Every semantics node of every window of the app (the activity, its dialogs and menus). */
    private fun nodes(): List<SemanticsNode> {
        val wm = WindowManagerGlobal.getInstance()
        val behind = stack.dropLast(1).map { it.get().window.decorView }
        val roots = wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.isAttachedToWindow && it !in behind }
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        fun find(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.rootSemanticsNode)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        roots.forEach { find(it) }
        return out
    }

    private fun text(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: "") +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { " [$it]" } ?: "")

    private fun clickable(n: SemanticsNode): SemanticsNode? {
        var x: SemanticsNode? = n
        while (x != null && x.config.getOrNull(SemanticsActions.OnClick) == null) x = x.parent
        return x
    }

    private fun printScreen() {
        val name = stack.lastOrNull()?.get()?.javaClass?.simpleName
        val lines = nodes().map { text(it) + (it.config.getOrNull(SemanticsProperties.ToggleableState)?.let { s -> " ($s)" } ?: "") }
            .filter { it.isNotBlank() }
        println("---- screen: $name ----\n" + lines.joinToString("\n") + "\n----")
    }

    private fun shot() {
        val view = stack.lastOrNull()?.get()?.window?.decorView ?: return
        if (view.width <= 0 || view.height <= 0) return
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File(System.getProperty("start.shot", "target/start.png"))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screen saved to $out (${bmp.width}x${bmp.height})")
    }
}
