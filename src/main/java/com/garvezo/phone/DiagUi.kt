/*
 * Builds a diagnostics screen that polls the server's alert state while the screen is resumed and
 * shows the results as status lines. A loop of about ten seconds fetches the state JSON, keeps its
 * TTL, and then runs Alerts.syncAndPost with that TTL; Compose state then redraws the sections.
 * The sound-issue banner, connection line, push readiness, sample-gap warning and the collapsible
 * technical block all read from that shared state. DetailHead supplies the back-button heading
 * used at the top.
 */
package com.garvezo.phone

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 진단 화면.
 * 빨간 배너(소리채널 복구버튼), 푸시 심플 상태(구성/미구성), 공백 신호,
 * 접힌 기술 정보(앱빌드·푸시·TTL).
 */
@Composable
fun DiagScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Last successfully loaded state object; it stays null until the first HTTP 200 with a body,
    // and a later failure keeps the old object, so push and gap lines can be stale while the error
    // is shown.
    var st by remember { mutableStateOf<JSONObject?>(null) }
    var loadMsg by remember { mutableStateOf("불러오는 중…") }
    // Count taken from the most recent syncAndPost result; it is 0 until the first sync finishes.
    var agedSilent by remember { mutableStateOf(0) }
    // Default TTL of 1800 seconds, passed to syncAndPost whenever no successful load has supplied
    // send_ttl_sec yet.
    var ttlSec by remember { mutableStateOf(1800.0) }
    var showTech by remember { mutableStateOf(false) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Keyed on the lifecycle owner, so the loop is restarted if the owner changes;
    // repeatOnLifecycle cancels the block when the screen drops below RESUMED and starts it afresh
    // on resume, which means an immediate fetch after each resume.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                // Network work runs on the IO dispatcher, and the state writes below happen after
                // returning to the effect's own context.
                val (code, o) = withContext(Dispatchers.IO) { Api.alertState(ctx) }
                if (code == 200 && o != null) {
                    st = o
                    // optDouble returns 1800.0 when the key is missing or not numeric, so the TTL
                    // never becomes undefined.
                    ttlSec = o.optDouble("send_ttl_sec", 1800.0)
                    loadMsg = ""
                } else {
                    // A code of -1 is reported as unable to reach the Mac; any other failure shows
                    // its code, for example "불러오기 실패 HTTP 503".
                    loadMsg = if (code == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP $code"
                }
                // 진단 화면이 떠 있는 동안에도 10초마다 동기화
                val r = withContext(Dispatchers.IO) { Alerts.syncAndPost(ctx, ttlSec) }
                agedSilent = r.agedSilent
                // The effective period is ten seconds plus the time both calls took.
                delay(10_000)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        DetailHead("연결 · 진단", onBack)
        Spacer(Modifier.height(6.dp))

        // ── 빨간 배너 (소리 문제) + 복구 버튼 ──
        val whyMuted = Alerts.soundIssue(ctx)
        // The banner and recovery button appear only when soundIssue returns a reason, and the
        // reason is shown wrapped in stars.
        if (whyMuted != null) {
            Text("★${whyMuted}★", color = fgColor("red"), fontSize = 13.sp)
            OutlinedButton(
                onClick = {
                    if (!Alerts.permissionGranted(ctx)) {
                        // permissionGranted is true below API 33, so there the click takes the
                        // settings branch below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                        }
                    } else {
                        // runCatching swallows any exception from startActivity, for example when
                        // no activity handles the settings intent, so the click cannot crash the
                        // screen.
                        runCatching {
                            ctx.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("알림 설정 열기 - 알림 권한 확인하기") }
            Spacer(Modifier.height(8.dp))
        }

        // ── 맥 연결 ──
        if (loadMsg.isNotBlank()) {
            Text(loadMsg, color = fgColor("red"), fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
        }
        Text("맥 연결", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        val pushState = st
        // Blank loadMsg happens only after a successful load, so before the first response this
        // reads "★확인 불가★ — 불러오는 중…".
        val connLine = if (loadMsg.isBlank())
            "정상 — 설정·상태를 받고 있습니다"
        else
            "★확인 불가★ — $loadMsg"
        Text(
            connLine,
            color = if (loadMsg.isBlank()) subColor() else warnColor(),
            fontSize = 13.sp,
        )
        Text(
            "서버 주소는 메인화면 [설정 ▼] 에서 바꿉니다.",
            color = subColor(),
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(14.dp))

        // ── 백그라운드 푸시 ──
        Text("백그라운드 푸시", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Only an explicit true counts as ready; a null state (nothing loaded yet) is not.
        if (pushState?.optBoolean("push_configured") == true) {
            Text("준비됨 — 앱이 닫혀 있어도 알림이 옵니다",
                color = subColor(), fontSize = 13.sp)
        } else {
            Text("★미구성★ — 앱을 열 때만 알림이 올라옵니다", color = warnColor(), fontSize = 13.sp)
        }
        Text(
            "토큰 등록·갱신은 ★메인화면 [설정 ▼]★ 에 있습니다 (알림이 오지 않으면 거기서 갱신하십시오).",
            color = subColor(),
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(14.dp))

        // ── 감시 표본 ──
        Text("감시 표본", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // A null state or a missing key both give 0, which selects the "누락 없음" line.
        val gapTotal = pushState?.optInt("gap_dropped_total", 0) ?: 0
        if (gapTotal > 0) {
            Text(
                "★감시 공백 — 표본 ${gapTotal}건 누락 구간이 있습니다★",
                color = fgColor("red"),
                fontSize = 13.sp,
            )
            Text(
                "그 시간대의 손실·회복은 추정하지 않습니다.",
                color = subColor(),
                fontSize = 11.sp,
            )
        } else {
            Text("누락 없음", color = subColor(), fontSize = 13.sp)
        }
        // Shown only when the latest sync reported at least one aged event.
        if (agedSilent > 0) {
            Text(
                "★유효기간이 지난 과거 사건 ${agedSilent}건은 소리 없이 이력으로만 올렸습니다★",
                color = warnColor(),
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(16.dp))

        // ── 기술 정보 (접힘) ──
        Text(
            if (showTech) "기술 정보 숨기기  ▲" else "기술 정보 보기  ▼",
            color = fgColor("blue"),
            fontSize = 14.sp,
            modifier = Modifier.clickable { showTech = !showTech },
        )
        // showTech lives in remember only, so the block returns to collapsed whenever the screen
        // leaves composition.
        if (showTech) {
            Spacer(Modifier.height(8.dp))
            // The O/X mark follows the same rule as the push section, so anything other than an
            // explicit true shows X.
            Text(
                "앱 빌드 : FCM 활성 · 맥 전송 준비 : " +
                    if (pushState?.optBoolean("push_configured") == true) "O" else "X",
                color = subColor(), fontSize = 11.sp,
            )
            Text(
                "사건 유효기간 : ${"%.0f".format(ttlSec)}초 — 지나면 소리 없이 이력으로만 올립니다.",
                color = subColor(), fontSize = 11.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "★안드로이드 제약★ 알림 채널은 한 번 만들어지면 소리·진동을 코드로 바꿀 수 없습니다. " +
                    "그래서 조합별 채널(소리+진동/소리만/진동만/조용히)을 만들어 두고 설정에 맞는 채널로 알립니다. " +
                    "채널 자체를 더 바꾸려면 OS 설정에서 하십시오.",
                color = subColor(), fontSize = 11.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "설정 번호(파일 저장 · 봇 전달 · 봇 적용)는 ★전략 설정 화면★ 에서 봅니다 — " +
                    "전략과 공통 알림 기준값이 같은 통로를 씁니다.",
                color = subColor(), fontSize = 11.sp,
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/** Detail-screen heading: a back button and the screen title. */
@Composable
fun DetailHead(title: String, onBack: () -> Unit) {
    // Both children are vertically centred in one full-width row, with the title placed right
    // after the back button.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("< 뒤로", fontSize = 12.sp) }
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
