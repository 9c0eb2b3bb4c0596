package com.garvezo.phone

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Tailscale 연결 상태 확인과 자동 연결 요청.
 * 연결 요청은 com.tailscale.ipn 의 action "com.tailscale.ipn.CONNECT_VPN" 인텐트(Activity 또는 BroadcastReceiver)로 보낸다.
 */
object TsConn {
    const val PKG = "com.tailscale.ipn"
    const val ACT_CONNECT = "com.tailscale.ipn.CONNECT_VPN"
    private const val MAX_ATTEMPTS = 2          // 자동 연결 요청 최대 횟수
    private const val MIN_GAP_MS = 20_000L      // 연결 요청 최소 간격

    @Volatile private var attempts = 0
    @Volatile private var lastTryMs = 0L

    data class State(
        val installed: Boolean,
        val version: String,     // Tailscale versionName 또는 "-"
        val path: String,        // activity | receiver | none
        val requested: Boolean,  // 이번 호출에서 연결 요청을 실제로 보냈는가
        val attempts: Int,
        val tsAddr: Boolean,     // 100.64.0.0/10 주소가 이 폰에 보이는가
        val reach: String,       // OK(미인증 401 = 맥 GarveZo 응답) | NO(응답 없음) | OTHER(GarveZo 가 아닌 응답)
        val auth: String,        // OK|FAIL|UNKNOWN
        val needOpen: Boolean,   // Tailscale 앱에서 직접 조작 필요
        val message: String,     // 사용자에게 보여줄 한 줄
        val detail: String,      // 진단용 한 줄
    )

    /** 맥 도달: GET /v1/state. 401 + {"error":"unauthorized"} 이면 OK, 그 외 응답은 OTHER, 연결 실패는 NO. 2.5s 상한. */
    private fun reachState(ctx: Context): String {
        return try {
            var code = 0
            var body = ""
            // Trimming the trailing slash avoids a double slash before the path.
            val c = (URL(Prefs.base(ctx).trimEnd('/') + "/v1/state").openConnection() as HttpURLConnection)
            c.connectTimeout = 2500; c.readTimeout = 2500; c.requestMethod = "GET"; c.useCaches = false
            try {
                code = c.responseCode
                try {
                    // For a 401, HttpURLConnection supplies the body through errorStream;
                    // inputStream is only the fallback.
                    body = (c.errorStream ?: c.inputStream)?.bufferedReader()?.use { it.readText() } ?: ""
                } catch (_: Exception) {}
            } finally {
                c.disconnect()
            }
            // A body that is not JSON parses to "", so any non-matching response counts as OTHER,
            // never NO.
            if (code == 401 && (try { JSONObject(body).optString("error", "") } catch (_: Exception) { "" })
                    == "unauthorized") "OK" else "OTHER" // 401+unauthorized = 맥 GarveZo 응답
        } catch (_: Exception) { "NO" }
    }

    /** dpgState 의 응답 코드로 인증 상태를 판정한다(네트워크). */
    private fun authState(ctx: Context): String = try {
        val st = Api.dpgState(ctx).first
        // A status of 0 or below counts as UNKNOWN rather than FAIL.
        when { st == 200 -> "OK"; st > 0 -> "FAIL"; else -> "UNKNOWN" }
    } catch (_: Exception) { "UNKNOWN" }

    /** 이 기기에 Tailscale CGNAT 주소(100.64.0.0/10)가 붙어 있는가. */
    private fun tsAddrSeen(): Boolean = try {
        var found = false
        val ifs = java.net.NetworkInterface.getNetworkInterfaces()
        while (ifs != null && ifs.hasMoreElements() && !found) {
            val addrs = ifs.nextElement().inetAddresses
            while (addrs.hasMoreElements()) {
                val a = addrs.nextElement()
                if (a is java.net.Inet4Address) {
                    val b = a.address
                    // Bytes are signed, so they are masked first; 192 would otherwise read as -64.
                    // The /10 range means a first octet of 100 and a second octet of 64 through
                    // 127.
                    val o0 = b[0].toInt() and 0xff; val o1 = b[1].toInt() and 0xff
                    if (o0 == 100 && o1 in 64..127) { found = true; break }
                }
            }
        }
        found
    } catch (_: Exception) { false }

    private fun versionOf(ctx: Context): String? = try {
        // A missing versionName still counts as installed ("?"); null means the package was not
        // found.
        ctx.packageManager.getPackageInfo(PKG, 0).versionName ?: "?"
    } catch (_: PackageManager.NameNotFoundException) { null } catch (_: Exception) { null }

    private fun supportPath(ctx: Context): String {
        val pm = ctx.packageManager
        val i = Intent(ACT_CONNECT).setPackage(PKG)
        // The activity path is preferred when both an activity and a receiver handle the action.
        try { if (pm.queryIntentActivities(i, 0).isNotEmpty()) return "activity" } catch (_: Exception) {}
        try { if (pm.queryBroadcastReceivers(i, 0).isNotEmpty()) return "receiver" } catch (_: Exception) {}
        return "none"
    }

    private fun request(ctx: Context, path: String): Boolean {
        return try {
            val i = Intent(ACT_CONNECT).setPackage(PKG)
            when (path) {
                "activity" -> { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); true }
                "receiver" -> { ctx.sendBroadcast(i); true }
                else -> false
            }
        } catch (_: Exception) { false }
    }

    /** Tailscale 앱을 직접 연다. */
    fun openApp(ctx: Context) {
        try {
            val i = ctx.packageManager.getLaunchIntentForPackage(PKG) ?: return
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        } catch (_: Exception) {}
    }

    private fun addrNote(tsAddr: Boolean): String =
        if (tsAddr) "Tailscale 주소가 보입니다 (보조 근거 · 연결 확정 근거는 아님)" else "Tailscale 주소가 보이지 않습니다 (보조 근거)"

    private fun verdict(ctx: Context, requested: Boolean, ver: String?, path: String): State {
        val reach = reachState(ctx)
        // 맥 도달이 확인된 경우에만 인증을 조회한다
        val auth = if (reach == "OK") authState(ctx) else "UNKNOWN"
        val addr = tsAddrSeen()      // detail 표시용 보조 근거
        val message = when {
            reach == "OK" && auth == "OK" ->
                (if (requested) "Tailscale 연결 요청 후 " else "") + "맥(GarveZo) 응답·인증 확인 — 연결 완료"
            reach == "OK" ->
                "맥(GarveZo) 서버에는 도달했으나 ★인증이 확인되지 않았습니다★ (기기 등록·시간 동기화 확인)"
            reach == "OTHER" ->
                "응답한 서버가 GarveZo 가 아닙니다 — 브리지 주소를 확인해 주십시오"
            else ->
                "맥(GarveZo) 서버 응답이 확인되지 않았습니다 — ★확인 중★"
        }
        return State(
            installed = ver != null,
            version = ver ?: "-",
            path = path,
            requested = requested,
            attempts = attempts,
            tsAddr = addr,
            reach = reach,
            auth = auth,
            needOpen = reach != "OK",
            message = message,
            detail = "${addrNote(addr)} · 맥 도달=$reach · 인증=$auth",
        )
    }

    /**
     * 핵심. 맥 도달 가능하면 카운터를 초기화하고 즉시 완료(상태만). 아니면:
     *  - Tailscale 미설치 / 연결 요청 미지원 → 안내
     *  - MAX_ATTEMPTS 회까지, MIN_GAP_MS 간격으로 connect 요청(기기 내 인텐트) 후 도달 재확인
     *  - 그 외 → 이미 요청했다는 안내
     * 블로킹 네트워크 확인을 포함한다.
     */
    fun ensure(ctx: Context): State {
        // Resetting both counters once the Mac answers gives a later outage a fresh set of
        // attempts.
        if (reachState(ctx) == "OK") { attempts = 0; lastTryMs = 0L; return verdict(ctx, false, versionOf(ctx), "-") }
        val ver = versionOf(ctx)
        val addr = tsAddrSeen()
        if (ver == null)
            return State(false, "-", "none", false, attempts, addr, "NO", "UNKNOWN", false,
                "Tailscale 이 설치되어 있지 않습니다 — 설치 후 로그인해 주십시오", addrNote(addr))
        val path = supportPath(ctx)
        if (path == "none")
            return State(true, ver, "none", false, attempts, addr, "NO", "UNKNOWN", true,
                "설치된 Tailscale 이 외부 연결 요청을 지원하지 않습니다 — 앱에서 직접 켜 주십시오", addrNote(addr))

        val now = SystemClock.elapsedRealtime()
        // Elapsed realtime keeps wall-clock changes from affecting the gap; zero means no request
        // yet. Example: a request at 5_000 ms allows the next at 25_000 ms or later, and never
        // more than MAX_ATTEMPTS in total.
        val canTry = attempts < MAX_ATTEMPTS && (lastTryMs == 0L || now - lastTryMs >= MIN_GAP_MS)
        if (!canTry)
            return State(true, ver, path, false, attempts, addr, "NO", "UNKNOWN", true,
                "Tailscale 연결 요청을 이미 보냈습니다 (자동 재요청 중지) — 승인·로그인이 필요하면 Tailscale 앱에서 진행해 주십시오", addrNote(addr))

        // The attempt is counted before sending, so a send that fails still uses up one of the
        // MAX_ATTEMPTS.
        attempts++
        lastTryMs = now
        if (!request(ctx, path))
            return State(true, ver, path, false, attempts, addr, "NO", "UNKNOWN", true,
                "Tailscale 연결 요청을 보낼 수 없었습니다 — 앱에서 직접 켜 주십시오", addrNote(addr))

        // 요청 후 최대 ~10초 동안 맥 도달 여부를 재확인(연결 대기).
        repeat(10) {
            if (reachState(ctx) == "OK") return verdict(ctx, true, ver, path)
            try { Thread.sleep(1000) } catch (_: InterruptedException) {}
        }
        return verdict(ctx, true, ver, path)
    }
}
