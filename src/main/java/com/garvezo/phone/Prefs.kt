/*
 * Persists the app's settings in one private SharedPreferences file: the bridge base address, a
 * keep-screen-on flag, a pending command id, and chart options (three MA periods, a VWMA toggle, a
 * candle interval). Every getter catches any Throwable and returns its default, so reads never
 * throw. Every setter swallows failures except saveBase, which only normalizes and checks its
 * input before storing. setPendingCmd writes with commit and reports the result; the other writes
 * use apply.
 */
package com.garvezo.phone

import android.content.Context
import android.content.SharedPreferences

/**
 * 설정 저장(SharedPreferences "cb_cfg"). bridge_base 기본값은 로컬 http://127.0.0.1:8777.
 */
object Prefs {
    private const val FILE = "cb_cfg"
    private const val K_BASE = "bridge_base"

    /**
     * Going through applicationContext means every caller reads the same file, whatever Context it
     * passes in.
     */
    private fun sp(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 저장값이 없거나 비어 있으면 로컬 기본 주소. */
    fun base(ctx: Context): String =
        (try { sp(ctx).getString(K_BASE, null) } catch (e: Throwable) { null })
            ?.takeIf { it.isNotBlank() } ?: "http://127.0.0.1:8777"

    /**
     * Unlike base, which hides the fallback, this tells a saved address apart from the local
     * default; a blank value or a read failure gives false.
     */
    fun isCustom(ctx: Context): Boolean =
        try { sp(ctx).getString(K_BASE, null)?.isNotBlank() == true } catch (e: Throwable) { false }

    /**
     * Returns the normalized address that was stored, or null when the input is rejected, in which
     * case nothing is written.
     */
    fun saveBase(ctx: Context, input: String): String? {
        var s = input.trim()
        if (s.isEmpty()) return null
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
        s = s.substringBefore("://") + "://" + s.substringAfter("://").trimEnd('/')
        // 포트 누락 시 기본 브리지 포트 8777 자동
        if (!s.substringAfter("://").contains(':')) s = "$s:8777"
        // 호스트가 비었거나 슬래시를 포함하면 거부
        val host = s.substringAfter("://").substringBefore(':')
        if (host.isBlank() || host.contains('/')) return null
        sp(ctx).edit().putString(K_BASE, s).apply()
        return s
    }

    // 화면 켜둠 설정. 기본 false.
    private const val K_KEEP_ON = "keep_screen_on"
    fun keepScreenOn(ctx: Context): Boolean =
        try { sp(ctx).getBoolean(K_KEEP_ON, false) } catch (e: Throwable) { false }
    fun setKeepScreenOn(ctx: Context, on: Boolean) {
        try { sp(ctx).edit().putBoolean(K_KEEP_ON, on).apply() } catch (e: Throwable) {}
    }

    // 처리 중인 명령 id — 비어 있으면 null. 저장은 commit 으로 즉시 반영.
    private const val K_PENDING = "pending_cmd_id"
    fun pendingCmd(ctx: Context): String? =
        try { sp(ctx).getString(K_PENDING, null)?.takeIf { it.isNotBlank() } } catch (e: Throwable) { null }
    /**
     * commit writes synchronously and returns whether the write succeeded; an exception also gives
     * false.
     */
    fun setPendingCmd(ctx: Context, id: String): Boolean =
        try { sp(ctx).edit().putString(K_PENDING, id).commit() } catch (e: Throwable) { false }
    fun clearPendingCmd(ctx: Context) {
        try { sp(ctx).edit().remove(K_PENDING).apply() } catch (e: Throwable) {}
    }

    /**
     * After this, base falls back to the local default and isCustom returns false.
     */
    fun clearBase(ctx: Context) {
        try { sp(ctx).edit().remove(K_BASE).apply() } catch (e: Throwable) {}
    }

    // 차트 MA 3선 기간 + VWMA 토글 + 봉 간격
    private const val K_MA1 = "chart_ma1"; private const val K_MA2 = "chart_ma2"
    private const val K_MA3 = "chart_ma3"; private const val K_VWMA = "chart_vwma_on"
    private const val K_TF = "chart_tf"
    /**
     * Out-of-range values are replaced, not clamped, e.g. 0 or 500 for MA1 becomes 7.
     */
    private fun clampPeriod(v: Int, dflt: Int) = if (v in 1..400) v else dflt
    /** [MA1,MA2,MA3] — 기본 7/25/99, 1..400 밖이면 기본값 */
    fun maPeriods(ctx: Context): IntArray = try {
        val p = sp(ctx)
        intArrayOf(
            clampPeriod(p.getInt(K_MA1, 7), 7),
            clampPeriod(p.getInt(K_MA2, 25), 25),
            clampPeriod(p.getInt(K_MA3, 99), 99)
        )
    } catch (e: Throwable) { intArrayOf(7, 25, 99) }

    /**
     * Returns the values after replacement, even if the write fails, so the caller can show what
     * actually applies.
     */
    fun saveMaPeriods(ctx: Context, a: Int, b: Int, c: Int): IntArray {
        val v = intArrayOf(clampPeriod(a, 7), clampPeriod(b, 25), clampPeriod(c, 99))
        try { sp(ctx).edit().putInt(K_MA1, v[0]).putInt(K_MA2, v[1]).putInt(K_MA3, v[2]).apply() } catch (e: Throwable) {}
        return v
    }

    fun vwmaOn(ctx: Context): Boolean =
        try { sp(ctx).getBoolean(K_VWMA, false) } catch (e: Throwable) { false }
    fun setVwmaOn(ctx: Context, on: Boolean) {
        try { sp(ctx).edit().putBoolean(K_VWMA, on).apply() } catch (e: Throwable) {}
    }
    /** 차트 봉 간격(API 값, 예 "1m"/"5m"/"15m"/"1h") — 기본 15m */
    fun chartTf(ctx: Context): String =
        try { sp(ctx).getString(K_TF, "15m") ?: "15m" } catch (e: Throwable) { "15m" }
    /**
     * The string is stored as given, without checks, and chartTf returns it unchanged.
     */
    fun setChartTf(ctx: Context, api: String) {
        try { sp(ctx).edit().putString(K_TF, api).apply() } catch (e: Throwable) {}
    }
    fun saveChartTf(ctx: Context, tf: Tf) = setChartTf(ctx, tf.api)
}
