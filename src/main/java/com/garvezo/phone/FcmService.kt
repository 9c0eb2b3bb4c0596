package com.garvezo.phone

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM 수신. 새 토큰(onNewToken)은 서버에 등록하고, data 메시지(onMessageReceived)는
 * 즉시 알림 게시 + received/posted 표시를 보낸다.
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // 새 토큰을 서버에 등록.
        Thread { try { Api.alertPushToken(applicationContext, token) } catch (_: Throwable) {} }.apply { isDaemon = true }.start()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val ctx = applicationContext
        val eid = msg.data["event_id"] ?: ""
        val kind = msg.data["kind"] ?: ""
        // With no event id nothing can be marked, so the message is dropped.
        if (eid.isBlank()) return

        // 만료 시각이 없거나(파싱 실패 포함) 이미 지난 신호는 silent 로 게시한다.
        // expires_at is read as epoch seconds, matching the seconds comparison below.
        val expiry = msg.data["expires_at"]?.trim()?.toDoubleOrNull()
        val expired = if (expiry == null) {
            true
        } else {
            (System.currentTimeMillis() / 1000.0) > expiry
        }
        // The notification goes out before any network work, so a slow server never delays it.
        val posted = Alerts.postWake(ctx, eid, kind, silent = expired)
        Thread {
            try {
                // received is always marked first; posted follows only if postWake returned true.
                Api.alertMark(ctx, eid, "received")
                Alerts.refreshOne(ctx, eid)
                if (posted) Api.alertMark(ctx, eid, "posted")
            } catch (_: Throwable) {}
        }.apply { isDaemon = true }.start()
    }
}
