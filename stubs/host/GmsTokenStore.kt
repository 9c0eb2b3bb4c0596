/*
 * Stand-in for the device's Google Play services side of FCM (stubs/host): it hands the app an FCM
 * registration token by storing it where the real firebase-messaging package looks for a token it
 * already holds, so FirebaseMessaging.getToken() answers with it without a Google server.
 * It lives in firebase-messaging's package only to reach that package's token store.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.firebase.FirebaseApp

object GmsTokenStore {
    fun provide(ctx: Context, token: String) {
        val app = FirebaseApp.getInstance()
        Store(ctx).saveToken("", Metadata.getDefaultSenderId(app), token, Metadata(ctx).appVersionCode)
    }

    /** What firebase-messaging's receiver does with an arriving message: queue it and start the messaging service. */
    fun startMessagingService(ctx: Context, intent: android.content.Intent): Int =
        ServiceStarter.getInstance().startMessagingService(ctx, intent)
}
