/*
 * Stand-in for the host and device parts that Robolectric lacks (stubs/host), used by the start and
 * by the tests: the Android keystore, the user's grant of the notification permission, an enrolled
 * fingerprint sensor and a finger on it, FCM's token and its delivery of data messages to the app's
 * messaging service, and a launcher that places the app's home-screen widget and shows its text.
 * Everything goes to the app through Android (its manifest, broadcasts, the service lifecycle).
 */
package stubs.host

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.GmsTokenStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

object Host {
    /**
     * The app's process as Android starts it (the content providers its manifest declares, e.g.
     * WorkManager's and Firebase's initialisers, which Robolectric leaves out), on a device set up by
     * its user: a keystore, notifications allowed, a fingerprint enrolled.
     */
    fun install(app: Application) {
        HostKeyStore.install()
        // A new process each time: forget the singletons a previous test's Application left behind
        // (androidx.startup's, WorkManager's and Firebase's), or the providers below would keep them.
        for ((c, f) in listOf(androidx.startup.AppInitializer::class.java to "sInstance", androidx.work.impl.WorkManagerImpl::class.java to "sDelegatedInstance",
                androidx.work.impl.WorkManagerImpl::class.java to "sDefaultInstance", com.google.firebase.messaging.FirebaseMessaging::class.java to "store"))
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        com.google.firebase.FirebaseApp.clearInstancesForTest()
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        for (p in providers.orEmpty().sortedByDescending { it.initOrder }) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(p.name) as Class<ContentProvider>, p.authority)
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    /** A finger on the sensor while the app's fingerprint prompt is shown: it succeeds. */
    fun touchFingerprint() = ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()

    /** Google Play services holding an FCM registration token for the app. */
    fun fcmToken(ctx: Context, token: String) = GmsTokenStore.provide(ctx, token)

    /**
     * FCM delivering one data message to the service that the app's manifest declares for it, the
     * way firebase-messaging's own receiver hands it on: the message queued in its ServiceStarter,
     * which asks Android to start the MESSAGING_EVENT service; that start is then run through the
     * service lifecycle, and the service takes the queued message (on its own worker thread).
     */
    fun deliverPush(ctx: Context, data: Map<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.packageName)
            .putExtra("google.message_id", "0:host-${nextStartId}-${System.nanoTime()}").putExtra("from", "host-sender")
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        val app = ctx.applicationContext as Application
        check(GmsTokenStore.startMessagingService(app, intent) == -1) { "FCM: no messaging service" }
        var started: Intent
        do started = shadowOf(app).nextStartedService ?: error("FCM: the messaging service was not started")
        while (started.action != "com.google.firebase.MESSAGING_EVENT")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(started.component!!.className) as Class<android.app.Service>
        Robolectric.buildService(cls, started).create().startCommand(0, nextStartId++)
    }
    private var nextStartId = 1

    /** The launcher placing one of the app's widgets: bound, then the provider told as Android tells it. */
    fun placeWidget(ctx: Context): Int {
        val awm = AppWidgetManager.getInstance(ctx)
        val receiver = ctx.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(ctx.packageName), 0).first().activityInfo
        val provider = ComponentName(receiver.packageName, receiver.name)
        val id = (awm.getAppWidgetIds(provider).maxOrNull() ?: 0) + 1
        shadowOf(awm).addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = provider })
        if (id == 1) ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider))
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** What the launcher shows of a placed widget: its texts, in order. */
    fun widgetText(ctx: Context, id: Int): String {
        val view = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id) ?: return "(widget not drawn yet)"
        return texts(view).joinToString(" | ")
    }

    /** The widget's views (for a tap on one of them). */
    fun widgetView(ctx: Context, id: Int): View? = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id)

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
