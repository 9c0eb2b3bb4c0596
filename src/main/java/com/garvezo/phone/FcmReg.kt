package com.garvezo.phone

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/**
 * 현재 FCM 토큰을 서버에 등록하는 보조.
 *
 * done(null) = 성공, done(문구) = 실패(사용자에게 보여줄 메시지). 서버 등록은 데몬 스레드에서
 * 돌고, 그 결과의 done 도 그 스레드에서 호출된다(호출자가 UI 스레드로 다시 올림).
 */
object FcmReg {
    fun registerIfPossible(ctx: Context, done: (String?) -> Unit) {
        try {
            // getInstance can throw when Firebase is not set up; the catch below reports it.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                if (!t.isSuccessful) {
                    done("토큰 조회 실패")
                    return@addOnCompleteListener
                }
                // A null result becomes blank and is reported as no token.
                val tok = t.result ?: ""
                if (tok.isBlank()) {
                    done("토큰 없음")
                    return@addOnCompleteListener
                }
                // The network call runs off the listener thread, so done is called there.
                Thread {
                    val code = Api.alertPushToken(ctx, tok).first
                    // Only HTTP 200 counts as success; any other code becomes a message.
                    done(if (code == 200) null else "등록 실패 HTTP $code")
                }.apply { isDaemon = true }.start()
            }
        } catch (e: Throwable) {
            done(e.message ?: "Firebase 초기화 실패")
        }
    }
}
