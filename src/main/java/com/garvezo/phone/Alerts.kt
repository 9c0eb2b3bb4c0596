/*
 * Posts performance alerts as Android notifications. It picks one of four sound/vibration channels
 * from two stored on/off flags, and uses a separate triple-tone channel pair only for DAY_LEVEL
 * events. Server events come in through syncAndPost, which fetches unacknowledged events, turns
 * each JSON object into an AlertEvent with parse and hands it to post. postWake can show a
 * placeholder first, and refreshOne later replaces it in place, since both use the event id's
 * hashCode as the notification id. One SharedPreferences file holds both the flags and a capped
 * list of posted ids, which every posting path checks to avoid duplicates.
 */
package com.garvezo.phone

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * 실적 알림 — 소리와 진동을 각각 켜고 끌 수 있도록, 게시 시점의 설정에 따른
 * 조합형 채널(4종) 중 하나를 선택해 게시한다.
 */
object Alerts {

    /**
     * Channel ids for each sound/vibration combination; channelFor maps the two flags to exactly
     * one of them, and ensureChannels creates each with the matching sound and vibration.
     */
    private const val CH_SV = "cb_alert_sv_v1" // 소리+진동
    private const val CH_S = "cb_alert_s_v1"   // 소리만
    private const val CH_V = "cb_alert_v_v1"   // 진동만
    private const val CH_N = "cb_alert_n_v1"   // 조용히
    // '당일 기준 도달'만 3연속음 전용 채널(진동 유무 2종, R.raw.level_triple).
    // 나머지 이벤트는 기존 CH_* 채널을 그대로 쓴다.
    private const val CH_LEVEL3_SV = "cb_level3_sv_v1" // 3연속 + 진동
    private const val CH_LEVEL3_S = "cb_level3_s_v1"   // 3연속 소리만
    private const val K_SOUND = "snd"
    private const val K_VIB = "vib"
    /**
     * Timestamps are shown in Korea time whatever the device zone is; the pattern has no year.
     */
    private val KST: ZoneId = ZoneId.of("Asia/Seoul")
    private val HMS = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")

    /**
     * Takes server timestamps in seconds, possibly fractional, and converts them to milliseconds,
     * e.g. 1.5 becomes 1500 ms; zero or negative means the stage never happened and prints a dash.
     */
    fun kst(ts: Double): String {
        if (ts <= 0) return "-"
        return HMS.format(Instant.ofEpochMilli((ts * 1000).toLong()).atZone(KST))
    }

    /**
     * Both flags default to on when never saved or when reading preferences throws, so a new
     * install alerts with sound and vibration.
     */
    fun soundOn(ctx: Context): Boolean = try { sp(ctx).getBoolean(K_SOUND, true) } catch (_: Throwable) { true }
    fun vibOn(ctx: Context): Boolean = try { sp(ctx).getBoolean(K_VIB, true) } catch (_: Throwable) { true }

    /** 설정 저장 후 채널을 보증한다. */
    fun setSoundVib(ctx: Context, sound: Boolean, vib: Boolean) {
        // commit writes synchronously, so the next channelFor call already sees the new flags; a
        // failure is swallowed and the old values stay.
        try { sp(ctx).edit().putBoolean(K_SOUND, sound).putBoolean(K_VIB, vib).commit() } catch (_: Throwable) {}
        // Existing channels are not altered here; changing the flags only changes which
        // already-created channel channelFor returns.
        ensureChannels(ctx)
    }

    /** 현재 설정 조합의 채널 id. */
    fun channelFor(ctx: Context): String {
        // Example: sound off and vibration on falls to the third branch and yields CH_V; both off
        // yields CH_N.
        val s = soundOn(ctx); val v = vibOn(ctx)
        return when {
            s && v -> CH_SV
            s -> CH_S
            v -> CH_V
            else -> CH_N
        }
    }

    /** 당일 기준 도달이고 소리가 켜져 있으면 3연속음 채널을 쓴다. 단, 현재 설정의 채널이
     *  꺼져 있거나 무음이면 그 채널을 그대로 쓴다. */
    private fun channelForEvent(ctx: Context, kind: String): String {
        // Only DAY_LEVEL events with sound enabled qualify; every other kind, or sound off, uses
        // the plain combination channel.
        if (kind == "DAY_LEVEL" && soundOn(ctx)) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val base = nm.getNotificationChannel(channelFor(ctx))
            // If the user has turned the base channel off or made it silent in the OS, the
            // triple-tone channel is skipped so the alert follows that choice; a base channel that
            // does not exist yet (null) does not block the triple-tone path.
            if (base != null && (base.importance == NotificationManager.IMPORTANCE_NONE || base.sound == null)) {
                return channelFor(ctx)
            }
            return if (vibOn(ctx)) CH_LEVEL3_SV else CH_LEVEL3_S
        }
        return channelFor(ctx)
    }

    private fun ensureLevelChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The tone is a bundled raw resource, addressed by an android.resource URI built from the
        // package name and the resource id.
        val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.level_triple}")
        val attr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        for ((id, vib) in listOf(CH_LEVEL3_SV to true, CH_LEVEL3_S to false)) {
            // Existing channels are skipped, so settings the user changed in the OS are kept.
            if (nm.getNotificationChannel(id) != null) continue // 이미 있으면 손대지 않음
            // 같은 소리/진동 성질의 기존 채널(CH_SV/CH_S)이 있으면 그 중요도·소리·진동 설정을 이어받는다.
            val legacy = nm.getNotificationChannel(if (vib) CH_SV else CH_S)
            // Importance is copied from the matching combination channel when present, else HIGH;
            // because ensureChannels calls this before creating the combination channels, on a
            // first run legacy is null and the defaults apply.
            val ch = NotificationChannel(
                id,
                if (vib) "당일 기준 도달 (3연속음·진동)" else "당일 기준 도달 (3연속음)",
                legacy?.importance ?: NotificationManager.IMPORTANCE_HIGH,
            )
            ch.description = "기준1·2·3 도달 시 한 알림음 안에서 0.5초 간격으로 3회 울립니다"
            // A combination channel the user made silent passes that silence on; otherwise the
            // triple tone is used.
            ch.setSound(
                if (legacy != null && legacy.sound == null) null else sound,
                attr,
            )
            // Vibration needs both this variant to vibrate and the combination channel, if any, to
            // vibrate; with no combination channel it defaults to on.
            val useVib = vib && (legacy?.shouldVibrate() ?: true)
            ch.enableVibration(useVib)
            if (useVib) {
                // Android reads the pattern as a delay followed by alternating on/off times: three
                // 150 ms pulses with 350 ms pauses, starting at once.
                ch.vibrationPattern = longArrayOf(0, 150, 350, 150, 350, 150)
            }
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
            nm.createNotificationChannel(ch)
        }
    }

    fun ensureChannels(ctx: Context) {
        // A failure creating the triple-tone channels is swallowed, so the four combination
        // channels are still created.
        try { ensureLevelChannels(ctx) } catch (_: Throwable) {}
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The combination channels use the system default notification sound rather than the
        // bundled tone.
        val snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        data class Spec(val id: String, val name: String, val sound: Boolean, val vib: Boolean)

        for (spec in listOf(
            Spec(CH_SV, "실적 알림 (소리+진동)", sound = true, vib = true),
            Spec(CH_S, "실적 알림 (소리만)", sound = true, vib = false),
            Spec(CH_V, "실적 알림 (진동만)", sound = false, vib = true),
            Spec(CH_N, "실적 알림 (조용히)", sound = false, vib = false),
        )) {
            // A channel that already exists is left as the user configured it; these specs only
            // apply when a channel is first created.
            if (nm.getNotificationChannel(spec.id) != null) continue
            // 소리/진동이 모두 꺼진 채널만 IMPORTANCE_DEFAULT, 나머지는 IMPORTANCE_HIGH
            val imp = if (spec.sound || spec.vib) NotificationManager.IMPORTANCE_HIGH
                      else NotificationManager.IMPORTANCE_DEFAULT
            val ch = NotificationChannel(spec.id, spec.name, imp)
            ch.description = "손실 회복 · 당일 수익률 도달 알림"
            ch.enableVibration(spec.vib)
            if (spec.vib) {
                // Two 400 ms pulses with a 200 ms pause between them.
                ch.vibrationPattern = longArrayOf(0, 400, 200, 400)
            }
            // A null sound makes the quiet channels truly mute instead of taking the default
            // channel sound.
            if (spec.sound) ch.setSound(snd, attr) else ch.setSound(null, null)
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
            try { nm.createNotificationChannel(ch) } catch (_: Throwable) {}
        }
    }

    /**
     * Kept only as an alias that delegates to ensureChannels.
     */
    @Deprecated("조합별 채널을 쓴다", ReplaceWith("ensureChannels(ctx)"))
    fun ensureChannel(ctx: Context) = ensureChannels(ctx)

    /**
     * 소리를 바꿀 수 있는 OS 알림 채널 설정 화면으로 이동한다. 성공 시 null, 실패 시엔
     * 앱 전체 알림 설정 화면으로 폴백하며 그 안내 문구를 반환한다.
     */
    fun openSoundSettings(ctx: Context, sound: Boolean, vib: Boolean): String? {
        // With sound off there is no tone to choose, so no screen opens and a hint is returned.
        if (!sound) return "소리를 켜면 알림음을 선택할 수 있습니다"
        ensureChannels(ctx)
        // The target channel follows the vib argument, not the stored flag; only the two
        // sound-bearing combination channels are offered.
        val id = if (vib) CH_SV else CH_S
        val ch = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // null means the channel screen opened; otherwise it falls back to the app-wide
        // notification screen and returns a hint, or returns an error text if that also fails.
        return try { ctx.startActivity(ch); null } catch (_: Throwable) {
            val app = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { ctx.startActivity(app); "앱 알림 설정을 열었습니다 — 채널을 눌러 소리를 바꾸십시오" }
            catch (_: Throwable) { "알림 설정 화면을 열 수 없습니다" }
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices count as
     * granted.
     */
    fun permissionGranted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * 알림이 실제로 소리/진동으로 울릴 수 있는 상태인지 점검한다.
     * null 이면 정상, 문자열이면 문제 안내 문구.
     */
    fun soundIssue(ctx: Context): String? {
        // Checks run from broadest to narrowest: runtime permission, app-level block, then the
        // channel chosen by the current flags; the first failure found is returned.
        if (!permissionGranted(ctx)) return "알림 권한이 꺼져 있습니다"
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return "이 앱의 알림이 차단되어 있습니다"
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the combination channel is inspected, not the triple-tone channels.
        val ch = nm.getNotificationChannel(channelFor(ctx)) ?: return null // 채널 미생성 — 정상으로 본다
        if (ch.importance == NotificationManager.IMPORTANCE_NONE) return "알림 채널이 꺼져 있습니다"
        // Sound checks run only with the sound flag on, and the vibration check only with the
        // vibration flag on, so a chosen quiet setting is not reported as a problem.
        if (soundOn(ctx)) {
            // IMPORTANCE_LOW 이하는 소리를 내지 않는다
            if (ch.importance < NotificationManager.IMPORTANCE_DEFAULT)
                return "알림 채널 중요도가 낮아 소리가 나지 않을 수 있습니다"
            if (ch.sound == null) return "알림 채널이 무음으로 설정되어 있습니다 (OS 설정에서 변경 가능)"
        }
        if (vibOn(ctx) && !ch.shouldVibrate()) return "알림 채널 진동이 꺼져 있습니다 (OS 설정에서 변경 가능)"
        return null
    }

    /**
     * The same preferences file also holds the sound and vibration flags read through sp.
     */
    private const val FILE = "cb_alert_posted"
    private const val K_POSTED = "posted_ids"
    private const val MAX_KEEP = 300

    /**
     * applicationContext is used so any caller's context reaches the same preferences file.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Ids are stored as one newline-joined string, oldest first; blank entries are dropped, and a
     * read failure yields an empty list, which makes every id look unposted.
     */
    private fun posted(ctx: Context): MutableList<String> {
        return try {
            (sp(ctx).getString(K_POSTED, "") ?: "")
                .split('\n').filter { it.isNotBlank() }.toMutableList()
        } catch (_: Throwable) { mutableListOf() }
    }

    fun alreadyPosted(ctx: Context, id: String): Boolean = posted(ctx).contains(id)

    /** 게시한 id를 기록한다(최근 MAX_KEEP 건만 유지). */
    private fun rememberPosted(ctx: Context, id: String) {
        try {
            val l = posted(ctx)
            // A duplicate id is not appended again, so its position and the list stay unchanged.
            if (l.contains(id)) return
            l.add(id)
            // Appending at the end and trimming from the front keeps the newest 300; at 300
            // entries a new id evicts the oldest, and alreadyPosted then returns false for that
            // evicted id.
            while (l.size > MAX_KEEP) l.removeAt(0)
            sp(ctx).edit().putString(K_POSTED, l.joinToString("\n")).commit()
        } catch (_: Throwable) {}
    }

    /** 진단용 일회 점검 게시 — 채널·권한 경로가 살아 있는지 확인한다.
     *  alreadyPosted 기록에 넣지 않아 반복 테스트 가능. 실패 사유를 문자열로 반환(null=성공). */
    fun testNotify(ctx: Context): String? {
        // Channels are created before the permission check, so they exist even when posting is
        // refused.
        ensureChannels(ctx)
        if (!permissionGranted(ctx)) return "알림 권한이 필요합니다"
        val b = NotificationCompat.Builder(ctx, channelFor(ctx))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("시험 알림")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "설정: 소리 ${if (soundOn(ctx)) "켬" else "끔"} · 진동 ${if (vibOn(ctx)) "켬" else "끔"}\n" +
                        "실제 사건이 아닙니다."
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
        // 설정에 따른 소리/진동 기본값을 알림 단위로도 명시한다.
        var d = 0
        if (soundOn(ctx)) d = d or NotificationCompat.DEFAULT_SOUND
        if (vibOn(ctx)) d = d or NotificationCompat.DEFAULT_VIBRATE
        b.setDefaults(d)
        // 진동이 꺼져 있으면 빈 진동 패턴을 준다.
        if (!vibOn(ctx)) b.setVibrate(longArrayOf(0L))
        val n = b.build()
        return try {
            // The fixed id makes each test replace the previous test notification, and it never
            // enters the posted list.
            NotificationManagerCompat.from(ctx).notify(7770001, n); null
        } catch (e: Throwable) { e.message ?: "게시 실패" }
    }

    /** 이벤트 id와 종류만으로 알림을 게시한다(id 기준 중복 방지). 상세는 [refreshOne]으로 채운다. */
    fun postWake(ctx: Context, eventId: String, kind: String, silent: Boolean = false): Boolean {
        // The duplicate check runs first, so an id already shown by post or an earlier postWake is
        // not shown again.
        if (alreadyPosted(ctx, eventId)) return false
        ensureChannels(ctx)
        if (!permissionGranted(ctx)) return false
        // Unknown kinds get a generic title; silent placeholders are marked as past events.
        val title = when (kind) {
            "DAY_LEVEL" -> if (silent) "당일 수익률 도달 (과거 사건)" else "당일 수익률 기준 도달"
            "DAY_TARGET" -> if (silent) "당일 목표 달성 (과거 사건)" else "당일 목표 달성"
            "HOLD_TARGET" -> if (silent) "보유 수익률 도달 (과거 사건)" else "보유 수익률 도달"
            "RECOVER" -> if (silent) "손실 회복 (과거 사건)" else "손실 회복 조건 도달"
            else -> "실적 알림"
        }
        // Silent placeholders go to CH_N; otherwise a DAY_LEVEL event may get the triple-tone
        // channel.
        val b = NotificationCompat.Builder(ctx, if (silent) CH_N else channelForEvent(ctx, kind))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(if (silent) "유효기간 경과 — 이력으로 표시" else "상세 확인 중…")
            .setPriority(if (silent) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
        if (silent) {
            b.setSilent(true)
        } else {
            var d = 0
            if (soundOn(ctx)) d = d or NotificationCompat.DEFAULT_SOUND
            if (vibOn(ctx)) d = d or NotificationCompat.DEFAULT_VIBRATE
            b.setDefaults(d)
            if (!vibOn(ctx)) b.setVibrate(longArrayOf(0))
        }
        // Tapping opens AlertHistoryActivity with the event id; the id's hashCode as request code
        // gives one PendingIntent per event, and FLAG_UPDATE_CURRENT refreshes its extras if it
        // already exists.
        val n = b
            .setContentIntent(
                PendingIntent.getActivity(
                    ctx, eventId.hashCode(),
                    Intent(ctx, AlertHistoryActivity::class.java).putExtra("confirm_event_id", eventId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
        val ok = try {
            // The notification id is the event id's hashCode, the same one refreshOne and post
            // use, so later posts for this event replace this entry.
            NotificationManagerCompat.from(ctx).notify(eventId.hashCode(), n)
            true
        } catch (_: Throwable) { false }
        // The id is recorded only after a successful notify, so a failed attempt is tried again on
        // a later call.
        if (ok) rememberPosted(ctx, eventId)
        return ok
    }

    /**
     * 서버 이벤트를 다시 조회해, 해당 id의 알림을 상세 본문으로 무음 재게시한다.
     */
    fun refreshOne(ctx: Context, eventId: String) {
        // Fetches the full event list, not the unack-filtered one, and scans it for the id; if the
        // request fails or the id is absent, the placeholder stays as it is.
        val (code, body) = Api.alertEvents(ctx)
        if (code != 200 || body == null) return
        val serverNow = body.optDouble("server_now_ts", 0.0)
        val arr = body.optJSONArray("events") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ev = parse(o) ?: continue
            if (ev.id != eventId) continue
            ensureChannels(ctx)
            // Unlike post, this neither checks nor updates the posted list; it only overwrites the
            // existing entry.
            if (!permissionGranted(ctx)) return
            // 내용만 갱신 — 다시 울리지 않게 무음 처리한다.
            val b = NotificationCompat.Builder(ctx, channelForEvent(ctx, ev.kind))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(titleOf(ev))
                .setContentText(if (ev.isRecover) "조건 도달 — 확인 바람" else "기준 도달")
                .setStyle(NotificationCompat.BigTextStyle().bigText(bodyOf(ctx, ev, serverNow)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
            val n = b.build()
            try {
                NotificationManagerCompat.from(ctx).notify(ev.id.hashCode(), n)
            } catch (_: Throwable) {}
            // Stops after the first matching event.
            return
        }
    }

    /**
     * 미확인(unack) 이벤트를 조회해 아직 게시하지 않은 것을 게시한다. 서버 시각 대비
     * created_ts 가 [ttlSec]보다 오래된 이벤트는 소리/진동 없이(무음) 게시한다.
     */
    fun syncAndPost(ctx: Context, ttlSec: Double = 1800.0): SyncResult {
        // At most 50 unacknowledged events are handled per call.
        val (code, body) = Api.alertEventsFiltered(ctx, "unack", 50)
        if (code != 200 || body == null) {
            // A code of -1 is reported as a connection failure; any other non-200 code, or a
            // missing body, is reported with its HTTP code.
            val why = if (code == -1) "연결 실패" else "HTTP $code"; return SyncResult(0, 0, 0, why)
        }
        val serverNow = body.optDouble("server_now_ts", 0.0)
        // A response without an events array counts as success with nothing fetched.
        val arr = body.optJSONArray("events") ?: return SyncResult(0, 0, 0, null)
        var posted = 0
        var aged = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ev = parse(o) ?: continue
            if (alreadyPosted(ctx, ev.id)) continue
            // 서버 시각이 있을 때만 경과 시간으로 판정한다.
            val silent = serverNow > 0 && (serverNow - ev.createdTs) > ttlSec
            // The received mark is sent before posting and the posted mark only if post succeeds;
            // a post refused as a duplicate or for missing permission leaves just the received
            // mark.
            Api.alertMark(ctx, ev.id, "received")
            if (post(ctx, ev, serverNow, silent)) {
                Api.alertMark(ctx, ev.id, "posted")
                if (silent) aged++ else posted++
            }
        }
        // fetched counts every array entry, including unparseable and already posted ones, so it
        // can exceed postedNow plus agedSilent.
        return SyncResult(arr.length(), posted, aged, null)
    }

    /** 서버 이벤트 JSON → AlertEvent. event_id 가 비어 있으면 null. */
    fun parse(o: JSONObject): AlertEvent? {
        // A missing or empty event_id rejects the object; other absent fields fall back to empty
        // strings or 0.0.
        val id = o.optString("event_id", ""); if (id.isEmpty()) return null
        return AlertEvent(
            id, o.optString("kind", ""), o.optString("basis", ""), o.optString("trading_day", ""),
            o.optDouble("value", 0.0), o.optString("threshold", ""), o.optString("detail", ""),
            o.optDouble("calc_ts", 0.0), o.optDouble("created_ts", 0.0),
            sentTs = parseOptDouble(o, "sent_ts"),
            receivedTs = parseOptDouble(o, "received_ts"),
            postedTs = parseOptDouble(o, "posted_ts"),
            confirmedTs = parseOptDouble(o, "confirmed_ts"),
            sendErr = if (o.isNull("send_err")) null else o.optString("send_err", null),
        )
    }

    /**
     * org.json isNull is true for a missing key and for JSON null, so both map to null, which
     * stageText shows as a pending stage.
     */
    private fun parseOptDouble(o: JSONObject, k: String): Double? =
        if (o.isNull(k)) null else o.optDouble(k, 0.0)

    /** 이력 표시용 단계별 시각 문자열. */
    fun stageText(ev: AlertEvent): String {
        val p = ArrayList<String>()
        p.add("발생 ${kst(ev.createdTs)}")
        // An unsent event shows send_err if present, else a waiting label.
        p.add(if (ev.sentTs != null) "전송 ${kst(ev.sentTs)}" else "전송 ${ev.sendErr ?: "대기"}")
        p.add(if (ev.receivedTs != null) "수신 ${kst(ev.receivedTs)}" else "수신 -")
        p.add(if (ev.postedTs != null) "게시시도 ${kst(ev.postedTs)}" else "게시시도 -")
        p.add(if (ev.confirmedTs != null) "확인 ${kst(ev.confirmedTs)}" else "확인 -")
        return p.joinToString(" · ")
    }

    data class SyncResult(val fetched: Int, val postedNow: Int, val agedSilent: Int, val err: String?)

    /**
     * Kind checks come before isRecover, so the HOLD_TARGET and DAY_TARGET titles win; recovery
     * splits on basis TOTAL, and anything else gets the day-level title.
     */
    private fun titleOf(ev: AlertEvent): String = when {
        ev.kind == "HOLD_TARGET" -> "보유 수익률 도달"
        ev.kind == "DAY_TARGET" -> "당일 목표 달성"
        ev.isRecover && ev.basis == "TOTAL" -> "원금 회복"
        ev.isRecover -> "당일 손실 회복"
        else -> "당일 수익률 도달"
    }

    /** 이벤트 1건을 게시한다(id 기준 중복 방지). 게시에 성공하면 id를 기록한다. */
    fun post(ctx: Context, ev: AlertEvent, serverNow: Double, silent: Boolean = false): Boolean {
        // Uses the same duplicate list as postWake, so an event first shown as a placeholder is
        // not posted again here.
        if (alreadyPosted(ctx, ev.id)) return false
        ensureChannels(ctx)
        if (!permissionGranted(ctx)) return false
        // 무음 게시는 소리·진동이 모두 꺼진 채널(CH_N)로 보낸다.
        val chId = if (silent) CH_N else channelForEvent(ctx, ev.kind)
        val b = NotificationCompat.Builder(ctx, chId)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(titleOf(ev))
            .setContentText(if (ev.isRecover) "조건 도달 — 확인 바람" else "기준 도달")
            .setStyle(NotificationCompat.BigTextStyle().bigText(bodyOf(ctx, ev, serverNow)))
            .setPriority(if (silent) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
        // Silent posts rely on setSilent and CH_N; the per-notification defaults are only set for
        // audible posts.
        if (silent) {
            b.setSilent(true)
        } else {
            var d = 0
            if (soundOn(ctx)) d = d or NotificationCompat.DEFAULT_SOUND
            if (vibOn(ctx)) d = d or NotificationCompat.DEFAULT_VIBRATE
            b.setDefaults(d)
            // 진동이 꺼져 있으면 빈 진동 패턴을 준다.
            if (!vibOn(ctx)) b.setVibrate(longArrayOf(0))
        }
        val n = b
            .setContentIntent(
                PendingIntent.getActivity(
                    ctx, ev.id.hashCode(),
                    Intent(ctx, AlertHistoryActivity::class.java).putExtra("confirm_event_id", ev.id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
        val ok = try {
            NotificationManagerCompat.from(ctx).notify(ev.id.hashCode(), n)
            true
        } catch (_: Throwable) { false }
        if (ok) rememberPosted(ctx, ev.id)
        return ok
    }

    private fun bodyOf(ctx: Context, ev: AlertEvent, serverNow: Double): String {
        val sb = StringBuilder()
        when {
            ev.kind == "HOLD_TARGET" -> {
                // Values are formatted with two decimals, while the threshold is printed as the
                // raw server string.
                sb.append("보유 수익률 ${"%.2f".format(ev.value)}%\n")
                sb.append("목표 ${ev.threshold}% 도달 — 하락 폭 감시 시작")
                sb.append("\n★당일 수익률 알림과 다른 사건입니다★")
            }
            ev.kind == "DAY_TARGET" -> {
                sb.append("당일 수익률 ${"%.2f".format(ev.value)}%\n")
                sb.append("목표 ${ev.threshold}% 달성")
                sb.append("\n자동 진입 상태는 [알림 설정] 에서 확인")
            }
            ev.isRecover -> {
                val basis = if (ev.basis == "TOTAL") "총수익률(원금 기준)" else "당일 수익률"
                sb.append("$basis ${"%.2f".format(ev.value)}%\n")
                sb.append("설정 ${ev.threshold} (손실→회복)")
            }
            else -> {
                sb.append("당일 수익률 ${"%.2f".format(ev.value)}%\n")
                sb.append("도달 기준 ${ev.threshold}%")
            }
        }
        // The shown time is calc_ts, while the delay below is measured from created_ts.
        sb.append("\n발생 ${kst(ev.calcTs)}")
        // 서버 시각 대비 생성 지연이 90초를 넘으면 표기한다.
        val lag = serverNow - ev.createdTs
        // Example: serverNow 1200.0 and createdTs 1074.6 give a lag of 125.4, shown as 125
        // seconds; when serverNow is 0 the lag is negative and nothing is added.
        if (lag > 90) sb.append("  ★지연 ${lag.toInt()}초★")
        return sb.toString()
    }
}
