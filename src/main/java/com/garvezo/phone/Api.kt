/*
 * Sends the app's HTTP requests to a backend whose base URL comes from Prefs, for a phone that may
 * be paired with it. Pairing stores a device id and a base64 secret in encrypted preferences.
 * getState and signed then add HMAC header fields built from those values, or send the request
 * unsigned when no pairing is stored. getState wraps its result in a Load stamped with the fetch
 * start time. Every other endpoint helper only builds a query path or JSON body and passes it to
 * signed, which returns the status code and the parsed JSON. The close-all calls run in order:
 * previewClose supplies cmd_id and token, executeClose or closeSide sends them, and closeStatus or
 * closeClear follow with that cmd_id.
 */
package com.garvezo.phone

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** GarveZo v2 백엔드 — 상태 조회: GET /v1/state. schema==2 만 수용. */
object Api {

    /**
     * Used as both the connect timeout and the read timeout on every request, so each phase can
     * block for up to 8000 ms.
     */
    private const val TIMEOUT_MS = 8000

    /**
     * Read from Prefs on every call, so a changed base URL applies to the next request; paths are
     * appended by plain string concatenation.
     */
    fun base(ctx: Context): String {
        return Prefs.base(ctx)
    }

    /**
     * Name of the encrypted preferences file that holds only the pairing keys, so clearPairing's
     * clear() drops the device id and the secret together.
     */
    private const val PREF = "cb_secure"
    private const val K_DEVICE = "device_id"
    private const val K_SECRET = "device_secret"

    // 페어링 자격(device_id, secret base64)은 EncryptedSharedPreferences 에 암호화해 보관.
    private fun prefs(ctx: Context): android.content.SharedPreferences {
        // A new MasterKey and EncryptedSharedPreferences are created on every call. Creation can
        // throw: isPaired, clearPairing and signIfPaired catch that, but savePairing does not.
        val master = androidx.security.crypto.MasterKey.Builder(ctx)
            .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM).build()
        return androidx.security.crypto.EncryptedSharedPreferences.create(
            ctx, PREF, master,
            androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }
    /**
     * Only a non-empty secret counts as paired; the device id is not checked, and any failure to
     * open storage reads as not paired.
     */
    fun isPaired(ctx: Context) = try {
        val s = prefs(ctx).getString(K_SECRET, null)
        !s.isNullOrEmpty()
    } catch (_: Throwable) { false }
    /**
     * Both keys go in one edit, and apply() commits it asynchronously.
     */
    fun savePairing(ctx: Context, deviceId: String, secretB64: String) {
        prefs(ctx).edit().putString(K_DEVICE, deviceId).putString(K_SECRET, secretB64).apply()
    }
    fun clearPairing(ctx: Context) {
        try { prefs(ctx).edit().clear().apply() } catch (_: Throwable) {}
    }

    fun getState(ctx: Context): Load {
        val fetchedAt = System.currentTimeMillis()
        val path = "/v1/state"
        val root = base(ctx)
        var conn: HttpURLConnection? = null
        return try {
            // The "_" parameter makes each URL unique with the current millis so no cached state
            // is reused, but the signature is computed over the bare path without this query.
            conn = (URL(root + path + "?_=$fetchedAt").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
                signIfPaired(ctx, this, "GET", path, "")
            }
            // Reading responseCode sends the request. A 401 is reported as a pairing problem, and
            // any other non-200 code is reported only by its number.
            val code = conn.responseCode
            if (code == 401) return Load.Fail("기기 인증 필요 — 페어링하세요", fetchedAt)
            if (code != 200) return Load.Fail("HTTP $code", fetchedAt)
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val snap = Spec.parse(body)
            // v2 가 아니면 실패
            if (snap.schema != 2) {
                return Load.Fail("규격 불일치 (schema=${snap.schema})", fetchedAt)
            }
            Load.Ok(snap, fetchedAt)
        } catch (e: Exception) {
            // Network, timeout and parse exceptions all become Fail, with the message or else the
            // class name. Both Ok and Fail carry fetchedAt, taken before the request began.
            Load.Fail(e.message ?: e.javaClass.simpleName, fetchedAt)
        } finally {
            // Wrapped in runCatching so an error on disconnect cannot replace the returned Load.
            runCatching { conn?.disconnect() }
        }
    }

    /** 페어링: 서버가 보여준 코드로 device 자격 발급받아 저장. 성공 시 null, 실패 시 사유. */
    fun pair(ctx: Context, code: String, label: String): String? {
        // The pairing request carries no signature headers; the code is trimmed and the label is
        // sent unchanged.
        val path = "/v1/pair"
        val body = org.json.JSONObject().put("code", code.trim()).put("label", label).toString()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(base(ctx) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            when (val c = conn.responseCode) {
                200 -> {
                    val j = conn.inputStream.bufferedReader().use { it.readText() }
                    val o = org.json.JSONObject(j)
                    val dev = o.optString("device_id", "")
                    val sec = o.optString("secret", "")
                    // Both fields must be non-empty before anything is saved, so a partial
                    // response never stores a half pairing.
                    if (dev.isEmpty()) "응답 형식 오류"
                        else if (sec.isEmpty()) "응답 형식 오류"
                        else { savePairing(ctx, dev, sec); null }
                }
                403 -> "코드가 틀렸거나 만료되었습니다"
                else -> "HTTP $c"
            }
        } catch (e: Exception) {
            // Catches write or read errors, invalid JSON on a 200 response, and savePairing
            // failures, returning them as the failure reason instead of throwing.
            e.message ?: e.javaClass.simpleName
        } finally { runCatching { conn?.disconnect() } }
    }

    /** 서명 요청 — (code, json?) 을 돌려줌. 서명은 전송하는 raw body 기준.
     *  json 파싱 실패면 null, 예외 시 (-1, {"error": 사유}). */
    private fun signed(ctx: Context, method: String, path: String, body: String): Pair<Int, org.json.JSONObject?> {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(base(ctx) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method; connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                // Only POST opens an output stream. A GET writes no body and is signed with body
                // "".
                if (method == "POST") {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                // Headers are set before outputStream or responseCode connects the request,
                // because HttpURLConnection rejects request properties once connected.
                signIfPaired(ctx, this, method, path, body)
            }
            if (method == "POST") {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; that gives "", which fails
            // JSON parsing. For example, a 404 with an HTML page returns (404, null).
            val txt = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            val j = try { org.json.JSONObject(txt) } catch (_: Throwable) { null }
            Pair(code, j)
        } catch (e: Exception) {
            // -1 marks a local or transport failure and is never a real HTTP status; the reason is
            // stored under "error".
            Pair(-1, org.json.JSONObject().put("error", e.message ?: e.javaClass.simpleName))
        } finally { runCatching { conn?.disconnect() } }
    }

    /** A reply's error code, or [fallback] when there is no body or its "error" is missing or blank. */
    fun errorOr(o: JSONObject?, fallback: String) = o?.optString("error")?.takeIf { it.isNotBlank() } ?: fallback

    /** 전량청산 프리뷰 — 실행에 필요한 cmd_id/token 을 받음. */
    fun previewClose(ctx: Context) = signed(ctx, "GET", "/v1/close-all/preview", "")

    /** 전량청산 실행 — 프리뷰로 받은 cmd_id+token 을 함께 보냄. */
    fun executeClose(ctx: Context, cmdId: String, token: String): Pair<Int, org.json.JSONObject?> {
        // Sends back the cmd_id and token unchanged from the previewClose response.
        val b = org.json.JSONObject().put("cmd_id", cmdId).put("token", token).toString()
        return signed(ctx, "POST", "/v1/close-all", b)
    }

    /** cmd_id 실행 상태 조회. */
    fun closeStatus(ctx: Context, cmdId: String) = signed(ctx, "GET", "/v1/close-all/$cmdId", "")

    // 대기 중인 청산 의뢰 조회.
    fun intentPending(ctx: Context) = signed(ctx, "GET", "/v1/intent/pending", "")
    /** 의뢰 req_id 에 verdict(와 선택적 note)로 응답. */
    fun intentAck(ctx: Context, reqId: String, verdict: String, note: String = ""): Pair<Int, org.json.JSONObject?> {
        val b = org.json.JSONObject().put("req_id", reqId).put("verdict", verdict).put("note", note).toString()
        return signed(ctx, "POST", "/v1/intent/ack", b)
    }
    /**
     * ack_unknown is always included, as false unless the caller sets it.
     */
    fun closeClear(ctx: Context, cmdId: String, ackUnknown: Boolean = false): Pair<Int, org.json.JSONObject?> {
        val b = org.json.JSONObject().put("cmd_id", cmdId).put("ack_unknown", ackUnknown).toString()
        return signed(ctx, "POST", "/v1/close-all/clear", b)
    }

    // ── 주문 실행 ──
    fun entryList(ctx: Context) = signed(ctx, "GET", "/v1/entry/list", "")
    /**
     * reqId is inserted into the query without encoding, and the signed path includes that query
     * exactly as sent.
     */
    fun entryResult(ctx: Context, reqId: String) = signed(ctx, "GET", "/v1/entry/result?req_id=$reqId", "")
    /** 주문 명령 전송. payload 가 없으면 빈 객체, scope 는 비어 있지 않을 때만 포함. */
    fun entryCmd(ctx: Context, reqId: String, rowKey: String, kind: String,
                 payload: org.json.JSONObject? = null, scope: String = "") =
        signed(ctx, "POST", "/v1/entry/cmd", run { val b = org.json.JSONObject().put("req_id", reqId)
        .put("row_key", rowKey).put("kind", kind).put("payload", payload ?: org.json.JSONObject())
        // A null payload becomes {}, and the "scope" key is omitted entirely when scope is empty.
        if (scope.isNotEmpty()) b.put("scope", scope); b.toString() })

    // ── 알람 ──
    fun alertState(ctx: Context) = signed(ctx, "GET", "/v1/alert/state", "")
    fun alertEvents(ctx: Context): Pair<Int, org.json.JSONObject?> = signed(ctx, "GET", "/v1/alert/events", "")

    fun alertConfig(ctx: Context, cfg: org.json.JSONObject) =
        signed(ctx, "POST", "/v1/alert/config", cfg.toString())

    fun alertMark(ctx: Context, eventId: String, stage: String) =
        signed(ctx, "POST", "/v1/alert/mark",
               org.json.JSONObject().put("event_id", eventId).put("stage", stage).toString())

    // 한쪽 방향만 청산 — 프리뷰로 받은 cmd_id+token 과 side 를 보냄.
    fun closeSide(ctx: Context, cmdId: String, token: String, side: String): Pair<Int, JSONObject?> {
        val b = JSONObject().put("cmd_id", cmdId).put("token", token).put("side", side).toString()
        return signed(ctx, "POST", "/v1/close-side", b)
    }

    /**
     * scope is URL-encoded, for example "a b" → "a+b", and the signature covers that encoded form.
     */
    fun assetHistory(ctx: Context, days: Int, scope: String) = signed(ctx, "GET",
            "/v1/asset-history?days=$days&scope=${URLEncoder.encode(scope, "UTF-8")}", "")

    fun strategyState(ctx: Context) = signed(ctx, "GET", "/v1/strategy/state", "")
    fun strategyConfig(ctx: Context, req: org.json.JSONObject) =
        signed(ctx, "POST", "/v1/strategy/config", req.toString())
    fun strategyResult(ctx: Context, reqId: String) =
        signed(ctx, "GET", "/v1/strategy/result?req_id=$reqId", "")
    // ── DPG ──
    fun dpgState(ctx: Context) = signed(ctx, "GET", "/v1/dpg/state", "")
    fun dpgTrailRestart(ctx: Context, reqId: String) =
        signed(ctx, "POST", "/v1/dpg/trail-restart",
               org.json.JSONObject().put("req_id", reqId).toString())

    /**
     * day_trail_drop is left out of the body when null, while target_roi and allow_after_hit are
     * always sent.
     */
    fun dpgConfig(ctx: Context, targetRoi: Double, allowAfterHit: Boolean,
                  dayTrailDrop: Double? = null): Pair<Int, org.json.JSONObject?> {
        val b = org.json.JSONObject().put("target_roi", targetRoi)
            .put("allow_after_hit", allowAfterHit)
        if (dayTrailDrop != null) b.put("day_trail_drop", dayTrailDrop)
        return signed(ctx, "POST", "/v1/dpg/config", b.toString())
    }
    // ── 보유(hold) ──
    fun holdExitMode(ctx: Context, mode: String) =
        signed(ctx, "POST", "/v1/hold/config",
               org.json.JSONObject().put("hold_exit_mode", mode).toString())
    fun holdState(ctx: Context) = signed(ctx, "GET", "/v1/hold/state", "")
    /**
     * A null target or trail leaves its key out of the body; hold_enabled is always present.
     */
    fun holdConfig(ctx: Context, enabled: Boolean, target: Double?, trail: Double?): Pair<Int, org.json.JSONObject?> {
        val b = org.json.JSONObject().put("hold_enabled", enabled)
        if (target != null) b.put("hold_target", target)
        if (trail != null) b.put("hold_trail", trail)
        return signed(ctx, "POST", "/v1/hold/config", b.toString())
    }
    /**
     * Posts to the same endpoint as holdConfig, with a body holding only hold_ack=true.
     */
    fun holdAck(ctx: Context): Pair<Int, org.json.JSONObject?> {
        val b = org.json.JSONObject().put("hold_ack", true)
        return signed(ctx, "POST", "/v1/hold/config", b.toString())
    }

    /**
     * filter goes into the query unencoded; limit defaults to 50.
     */
    fun alertEventsFiltered(ctx: Context, filter: String, limit: Int = 50) =
        signed(ctx, "GET", "/v1/alert/events?filter=$filter&limit=$limit", "")

    /**
     * The ids keep their list order; an empty list sends "event_ids": [].
     */
    fun alertConfirmMany(ctx: Context, ids: List<String>): Pair<Int, JSONObject?> {
        val arr = JSONArray()
        for (id in ids) arr.put(id)
        val b = JSONObject().put("event_ids", arr).toString()
        return signed(ctx, "POST", "/v1/alert/confirm", b)
    }

    fun alertPushToken(ctx: Context, token: String): Pair<Int, JSONObject?> {
        val b = JSONObject().put("token", token).put("platform", "android").toString()
        return signed(ctx, "POST", "/v1/alert/push-token", b)
    }

    // ── 서명 ──
    // X-CB-Device / Ts / Nonce / Sig. Sig=hex(HMAC-SHA256(secret, method\npath\nbody\nts\nnonce)).
    // body 는 전송하는 raw body(GET="")와 바이트 단위 동일해야 함. secret=base64(기기 secret).
    // 페어링 정보가 없으면 서명 없이 보냄.
    private fun signIfPaired(ctx: Context, c: HttpURLConnection, method: String, path: String, body: String) {
        // Returns without adding headers if storage fails to open or either key is missing, so the
        // request goes out unsigned.
        val p = try { prefs(ctx) } catch (_: Throwable) { return }
        val dev = p.getString(K_DEVICE, null) ?: return
        val secret = p.getString(K_SECRET, null) ?: return
        // The timestamp is in whole seconds, while getState's cache parameter uses millis.
        val ts = (System.currentTimeMillis() / 1000).toString()
        val nonce = randomHex(16)
        // Fields are joined by "\n". A GET to /v1/hold/state signs
        // "GET\n/v1/hold/state\n\n<ts>\n<nonce>", where the empty body gives two newlines in a
        // row.
        val payload = "$method\n$path\n$body\n$ts\n$nonce"
        // Invalid base64 throws IllegalArgumentException, which the caller's catch (Exception)
        // turns into a failed call.
        val key = Base64.decode(secret, Base64.NO_WRAP)
        val sig = hmacHex(key, payload)
        c.setRequestProperty("X-CB-Device", dev)
        c.setRequestProperty("X-CB-Ts", ts)
        c.setRequestProperty("X-CB-Nonce", nonce)
        c.setRequestProperty("X-CB-Sig", sig)
    }

    /**
     * Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private fun hmacHex(key: ByteArray, msg: String): String {
        val mac = Mac.getInstance("HmacSHA256"); mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
    /**
     * A new SecureRandom is created per call; 16 bytes give a 32-character hex nonce.
     */
    private fun randomHex(nBytes: Int): String { val b = ByteArray(nBytes); java.security.SecureRandom().nextBytes(b); return b.joinToString("") { "%02x".format(it) } }
}
