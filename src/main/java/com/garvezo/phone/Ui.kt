/*
 * Builds the phone app's Compose screens: a live status home screen, a candlestick chart screen, a
 * bulk position-close flow, an alerts and exit-mode screen and an alert history, each wrapped by
 * AppTheme. Data comes from Api calls run on Dispatchers.IO inside coroutines, and results are
 * written into MutableState holders that the composables read, so each write triggers a
 * recomposition. Periodic work is tied to repeatOnLifecycle(RESUMED), so polling and watchers stop
 * on pause and start again on resume. The long helper functions take a screen's state holders as
 * parameters and write them directly, so callers must pass the same holders the screen renders.
 * Shared pieces such as Card, KvRow, KvRow2, DirLine and the colour helpers give all screens the
 * same look in light and dark themes.
 */
@file:JvmName("UiKt")

package com.garvezo.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Tuning for DayHiLoRow's fit-to-width loop. DAYHILO_MAX_STEPS caps the extra shrink passes, and
 * each pass multiplies the scale by DAYHILO_SHRINK. The base sizes apply to the values
 * (DAYHILO_BASE_SP) and the label (DAYHILO_LABEL_SP). After all 60 passes the scale is about 0.16
 * times the first proportional guess, since 0.97^60 is roughly 0.16.
 */
private const val DAYHILO_MAX_STEPS = 60
private const val DAYHILO_SHRINK = 0.97f
private const val DAYHILO_BASE_SP = 18f
private const val DAYHILO_LABEL_SP = 14f

/**
 * Maps a colour code to a text colour and picks a dark or light variant from isSystemInDarkTheme.
 * Only "blue", "red" and "gray" are matched. Every other code, including the "black" used by the
 * screens here, gets the default foreground. It reads the system setting, so it can only be called
 * from a composable.
 */
@Composable
fun fgColor(code: String): Color {
    val d = isSystemInDarkTheme()
    return when (code) {
        "blue" -> Color(if (d) 0xFF6EA8FF else 0xFF1D4ED8)
        "red" -> Color(if (d) 0xFFFF6B6B else 0xFFD12B2B)
        "gray" -> Color(if (d) 0xFF6E7681 else 0xFF9CA3AF)
        else -> Color(if (d) 0xFFE6EDF3 else 0xFF111111)
    }
}

// 차트용 글자색: 빨강/파랑은 차트 팔레트(ChartColors)의 상승/하락 색을 쓴다.
@Composable
private fun chartFgColor(code: String): Color {
    val d = isSystemInDarkTheme()
    // Unknown codes, such as the "none" passed for the separator in the chart overlay, fall to the
    // last branch, which differs from fgColor's default. It is used only for text drawn over the
    // chart, so that red and blue match the candle colours.
    return when (code) {
        "blue" -> if (d) ChartColors.dnD else ChartColors.dnL
        "red" -> if (d) ChartColors.upD else ChartColors.upL
        "gray" -> Color(if (d) 0xFF8B949E else 0xFF6B7280)
        else -> Color(if (d) 0xFF444C56 else 0xFF4B5563)
    }
}

// MaterialTheme.colorScheme.surface가 밝을 때만 상태바/네비바에 어두운 아이콘을 쓴다.
@Composable
fun StatusBarIcons() {
    val view = LocalView.current
    val surfaceIsLight = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    // SideEffect runs after every successful composition, so the bar icons follow a theme change
    // on the next recomposition. In edit mode, as in previews, there is no real window, so the
    // block is skipped.
    if (!view.isInEditMode) {
        SideEffect {
            // The window is taken only when the view's context is the Activity itself. Any other
            // context returns from the effect and leaves the bar icons unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val ctrl = WindowCompat.getInsetsController(window, view)
            ctrl.isAppearanceLightStatusBars = surfaceIsLight
            ctrl.isAppearanceLightNavigationBars = surfaceIsLight
        }
    }
}

/**
 * Secondary text colour used for labels, hints, separators and outlined borders on every screen
 * here, with a dark-theme and a light-theme variant.
 */
@Composable
fun subColor(): Color = Color(if (isSystemInDarkTheme()) 0xFF8B949E else 0xFF6B7280)
@Composable
fun warnColor(): Color = Color(if (isSystemInDarkTheme()) 0xFFE3B341 else 0xFFB45309)
/**
 * Background for every Card and EventRow box. It is private, so only this file's cards use it, and
 * it follows the system dark setting like the other colour helpers.
 */
@Composable
private fun cardColor(): Color = Color(if (isSystemInDarkTheme()) 0xFF161B22 else 0xFFFFFFFF)

// 모드 정보가 stale이 아니고 나이가 0~120초 사이의 유한한 값일 때만 신선한 것으로 본다.
fun headerModeFresh(stale: Boolean, age: Double): Boolean =
    !stale && age.isFinite() && age >= 0 && age <= 120
// "청산:" 접두 + 첫 줄 실제 모드명, stage/pending/wait는 있을 때만 · 구분자로 붙인다.
fun headerExitModeText(mode: ExitMode?): String {
    // A null mode or a null applied value returns the "cannot confirm" text at once. The
    // comparison ignores case because applied is upper-cased first. Example: applied "dayhold",
    // stage "hold", pending true and wait false give "청산: 당일→보유", then a newline, then "현재 보유 반복 ·
    // 전환 대기".
    val applied = mode?.applied?.uppercase() ?: return "청산: 확인 불가"
    // An unrecognised applied value returns from the whole function with the same text as a null
    // mode, so no stage or flags are shown for it.
    val modeName = when (applied) {
        "DAYHOLD" -> "당일→보유"
        "DAY" -> "당일 목표"
        "HOLD" -> "보유 반복"
        else -> return "청산: 확인 불가"
    }
    // Only DAYHOLD has a stage part. For DAY and HOLD stageText is empty and is dropped by the
    // filter below. Under DAYHOLD a missing or unknown stage shows "단계 확인 중" instead of nothing.
    val stageText = if (applied == "DAYHOLD") {
        when (mode?.stage?.uppercase()) {
            "DAY" -> "현재 당일 목표"
            "HOLD" -> "현재 보유 반복"
            else -> "단계 확인 중"
        }
    } else ""
    // pending and wait are nullable. Only an explicit true adds their words, so null behaves like
    // false.
    val pending = if (mode?.pending == true) "전환 대기" else ""
    val wait = if (mode?.wait == true) "인계 대기" else ""
    // Empty parts are removed before joining, so the result never has leading or doubled
    // separators. When all three parts are empty, the header is a single line without a newline.
    val detail = listOf(stageText, pending, wait).filter { it.isNotEmpty() }.joinToString(" · ")
    return "청산: $modeName" + if (detail.isEmpty()) "" else "\n" + detail
}
/**
 * Case-insensitive lookup. Any other value, including an empty string, reads as "확인 중", and
 * AlertsScreen relies on this when the bot has not reported a stage.
 */
fun exitModeName(v: String): String = when (v.uppercase()) {
    "DAY" -> "당일 목표"
    "HOLD" -> "보유 반복"
    "DAYHOLD" -> "당일 → 보유 반복"
    else -> "확인 중"
}
/**
 * Translates the four known busy codes. The match is case-sensitive, and any other code is shown
 * as the raw string.
 */
fun exitModeBusyName(v: String): String = when (v) {
    "hold_trail_armed" -> "보유 트레일 감시 중"
    "hold_close_pending" -> "보유 청산 진행 중"
    "day_trail_pending" -> "당일 청산 미확정"
    "day_trail_armed" -> "당일 트레일 감시 중"
    else -> v
}

// 선택된 모드는 초록으로 채운 버튼, 나머지는 외곽선 버튼으로 그린다.
@Composable
private fun ExitModeBtn(label: String, sel: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The selected variant puts a bullet before the label and uses bold white text on a filled
    // container. The chosen mode therefore stands out even without its colour.
    if (sel) {
        Button(onClick = onClick, modifier = modifier,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isSystemInDarkTheme()) Color(0xFF1B5E20) else Color(0xFF2E7D32),
                contentColor = Color.White)) {
            Text("● $label", fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) {
            Text(label, fontSize = 13.sp, color = subColor(), maxLines = 1)
        }
    }
}


// ---------------------------------------------------------------------
// Live state: a polling loop while resumed AND the screen is on, plus a
// manual refresh. AtomicBoolean prevents overlapping requests. The
// DisplayManager check stops polling when the phone is asleep.
// ---------------------------------------------------------------------

@Composable
fun rememberLiveState(): Pair<Load?, () -> Unit> {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as null, which means no result yet. StatusScreen shows its loading text while the
    // value is null.
    val state = remember { mutableStateOf<Load?>(null) }
    // Shared by the poll loop and the manual refresh, so the two never request at the same time.
    // Whichever loses the compareAndSet in fetchOnce is dropped, not queued.
    val inFlight = remember { AtomicBoolean(false) }

    // Poll only while the app is resumed (RESUMED, not STARTED) AND the
    // display is actually on.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Looked up once for this composition and reused by every pass of the loop.
    val dm = remember { ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    // Keyed on the lifecycle owner. A different owner cancels this loop and starts a new one.
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the block when the owner drops below RESUMED and starts it
        // from the top on the next resume, so every resume fetches at once instead of waiting a
        // full interval.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The loop ends once repeatOnLifecycle cancels it. delay would also throw on
            // cancellation, so the loop never outlives a pause.
            while (kotlinx.coroutines.currentCoroutineContext().isActive) {
                // With the display off, the fetch is skipped but the loop keeps ticking. Polling
                // therefore resumes within one interval after the screen turns back on.
                if (screenOn(dm)) {
                    // Polling never touches the home screen widget. Only the manual refresh asks
                    // for a widget update.
                    fetchOnce(inFlight, ctx, state, updateWidget = false)
                }
                // The wait comes after the fetch, so the real period is Policy.LIVE_POLL_MS plus
                // the time the request took.
                kotlinx.coroutines.delay(Policy.LIVE_POLL_MS)
            }
        }
    }

    // Manual refresh, launched in the composition's scope.
    val refresh: () -> Unit = remember(scope, inFlight, ctx) {
        { scope.launch { fetchOnce(inFlight, ctx, state, updateWidget = true) } }
    }

    // Reading state.value here subscribes the calling composable, so every new Load recomposes it.
    // The refresh lambda is remembered, so it keeps the same identity across recompositions.
    return state.value to refresh
}

/** Single fetch. Skipped silently if another request is already in flight. */
suspend fun fetchOnce(
    inFlight: AtomicBoolean,
    ctx: Context,
    state: MutableState<Load?>,
    updateWidget: Boolean,
) {
    // compareAndSet(false, true) claims the slot atomically. If a fetch is already running, this
    // call returns at once and leaves the state as it is.
    if (!inFlight.compareAndSet(false, true)) return
    try {
        // Whatever Api.getState returns replaces the previous Load, so the latest result always
        // wins, whether it is data or a failure.
        state.value = withContext(Dispatchers.IO) { Api.getState(ctx) }
        if (updateWidget) {
            // runCatching keeps a widget failure from failing the refresh. The new state is
            // already set by this point.
            runCatching { BucksWidget().updateAll(ctx) }
        }
    } finally {
        // finally releases the flag even when the request throws or the coroutine is cancelled. A
        // failed fetch therefore cannot block later ones.
        inFlight.set(false)
    }
}

fun screenOn(dm: DisplayManager): Boolean =
    runCatching {
        // Only the default display is checked. A missing display counts as off, and only a thrown
        // exception falls back to on.
        val d = dm.getDisplay(Display.DEFAULT_DISPLAY)
        d != null && d.state == Display.STATE_ON
    }.getOrDefault(true) // fail open: poll if the display state can't be read


// Card that lets the user (re)register the FCM push token with the Mac.
@Composable
private fun PushTokenCard() {
    val ctx: Context = LocalContext.current
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Card {
        Text("푸시 알림 토큰", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = fgColor("black"))
        Spacer(Modifier.height(4.dp))
        Text("앱이 닫혀 있어도 알림을 받으려면 등록이 필요합니다. 알림이 오지 않으면 여기서 갱신하십시오.", color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // Tapping sets busy, which disables the button until the callback runs, so only one
        // registration runs at a time. The callback both clears busy and writes the final message.
        OutlinedButton(onClick = {
            busy = true; msg = "토큰 등록 중…"
            // A null error means the registration succeeded.
            FcmReg.registerIfPossible(ctx) { err ->
                busy = false; msg = err ?: "맥에 등록 완료"
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text("맥에 푸시 토큰 등록")
        }
        // The success colour is chosen by comparing with the exact success text. Changing that
        // string in the callback means changing it here too.
        msg?.let { Text(it, color = if (it == "맥에 등록 완료") fgColor("blue") else subColor(), fontSize = 12.sp) }
    }
}


// Keep-screen-on card: a row with a title and description on the left and a switch on the right.
@Composable
private fun KeepScreenOnCard(on: Boolean, onChange: (Boolean) -> Unit) {
    Card {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("화면 꺼짐 방지", color = fgColor("black"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (on) "켜짐 — 이 화면에서 화면이 꺼지지 않습니다 (배터리 소모 증가)"
                    else "꺼짐 — 기본값. 화면이 꺼지면 자동 조회도 멈춥니다",
                    color = subColor(), fontSize = 12.sp)
            }
            // The switch only reports the new value through onChange. The caller owns the state
            // and saves it, and the description above follows the on argument.
            Switch(checked = on, onCheckedChange = onChange)
        }
    }
}


/**
 * The bulk close screen is driven by the step state. It starts at LOADING, then goes to READY
 * after a preview or to BLOCKED when the server refuses. confirmAndRun asks for biometrics, and
 * its callback and poll move the step on until FINISHED. The holders below are passed by reference
 * to loadPreview, poll, confirmAndRun and closeAllClear, which change step themselves.
 */
@Composable
fun CloseAllScreen() {
    val ctx = LocalContext.current
    // Null when the host is not a FragmentActivity. confirmAndRun then only shows a message and
    // never starts the prompt.
    val act = ctx as? FragmentActivity
    val scope = rememberCoroutineScope()
    // Only the first element, the live account load, is used. The refresh function is discarded.
    // The account card below appears only for an Ok load that has a snapshot.
    val (acct) = rememberLiveState()
    val step = remember { mutableStateOf(CloseStep.LOADING) }
    // Preview rows as raw JSON objects. Their position_side, symbol, size_txt, pnl and roi fields
    // are read below.
    val targets = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Token from the preview response. It is handed on to the biometric callback with the rest of
    // the holders.
    val token = remember { mutableStateOf("") }
    val scopeTxt = remember { mutableStateOf("") }
    // True only when the preview response has side_close set. It decides whether separate long and
    // short buttons are offered.
    val sideClose = remember { mutableStateOf(false) }
    val dataKst = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    // Id of the command being tracked. A non-empty value means there is an earlier command the
    // user must resolve, and it drives the recovery buttons and polling.
    val cmdId = remember { mutableStateOf("") }
    // Latest command state from poll, such as DONE or PARTIAL. It is TIMEOUT when polling ran out
    // of rounds.
    val state = remember { mutableStateOf("") }
    val detail = remember { mutableStateOf(emptyList<String>()) }

    // 추적 중인 명령이 남아 있으면 이어서 폴링, 없으면 대상 미리보기를 불러온다
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition. A saved
        // pending command id is resumed by polling instead of loading a new preview. Reopening the
        // screen therefore never offers a new close while an earlier one is still tracked.
        val pend = Prefs.pendingCmd(ctx)
        if (pend != null) {
            cmdId.value = pend
            poll(step, ctx, cmdId, state, detail)
        } else {
            loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Card {
            Text("일괄청산", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        (acct as? Load.Ok)?.snap?.let { snapshot ->
            Card {
                // These rows read the same snapshot keys as the status screen, so the summary
                // above the targets matches the home screen's figures.
                KvRow2("보유 수익 / 보유 수익률", snapshot.item("hold_pnl"), snapshot.item("hold_roi"))
                Spacer(Modifier.height(4.dp))
                DirLine(snapshot.item("long_line"))
                DirLine(snapshot.item("short_line"))
                Spacer(Modifier.height(4.dp))
                KvRow2("당일 수익금 / 수익률", snapshot.item("day_pnl"), snapshot.item("day_roi"))
            }
            Spacer(Modifier.height(10.dp))
        }

        // Every step has its own branch. CONFIRM shares READY's layout, so the target list stays
        // visible behind the biometric prompt.
        when (step.value) {
            CloseStep.LOADING -> {
                Card {
                    Text("대상 불러오는 중…")
                }
            }
            CloseStep.BLOCKED -> {
                Card {
                    Text("실행하지 않았습니다", color = warnColor(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(msg.value, color = subColor(), fontSize = 14.sp)
                    // The recovery buttons appear only when the refusal carried a command id,
                    // which loadPreview copies from the response's cmd_id.
                    if (cmdId.value.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // Clearing the saved pending id first means the next screen
                                    // start will not poll it again. This button does not contact
                                    // the server about the command.
                                    Prefs.clearPendingCmd(ctx)
                                    cmdId.value = ""
                                    loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("다시 불러오기")
                        }
                        // Releases the held command on the server (POST /v1/close-all/clear).
                        Spacer(Modifier.height(6.dp))
                        OutlinedButton(
                            onClick = { scope.launch { closeAllClear(ctx, cmdId, step, msg, targets, token, sideClose, scopeTxt, dataKst) } },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("미확정 명령 해제")
                        }
                    }
                }
            }
            CloseStep.READY, CloseStep.CONFIRM -> {
                // The counts are taken from position_side on each recomposition. Rows with any
                // other side count only toward the all button.
                val nLong = targets.value.count { it.optString("position_side") == "LONG" }
                val nShort = targets.value.count { it.optString("position_side") == "SHORT" }
                val dark = isSystemInDarkTheme()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Without side_close support only the all button is drawn, and its weight
                    // makes it fill the row.
                    if (sideClose.value) {
                        Button(
                            onClick = { confirmAndRun(act, ctx, msg, targets, scope, step, cmdId, token, state, detail, "LONG") },
                            modifier = Modifier.weight(1f),
                            enabled = nLong > 0,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (dark) Color(0xFFC62828) else Color(0xFFD32F2F),
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(
                                if (nLong > 0) "롱 일괄청산 ($nLong)" else "롱 일괄청산",
                                fontSize = 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                            )
                        }
                        Button(
                            onClick = { confirmAndRun(act, ctx, msg, targets, scope, step, cmdId, token, state, detail, "SHORT") },
                            modifier = Modifier.weight(1f),
                            enabled = nShort > 0,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (dark) Color(0xFF1565C0) else Color(0xFF1D4ED8),
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(
                                if (nShort > 0) "숏 일괄청산 ($nShort)" else "숏 일괄청산",
                                fontSize = 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                            )
                        }
                    }
                    // Enabled whenever there is at least one target of any side. The label adds
                    // the total, so three rows read "전체 청산 (3)".
                    Button(
                        onClick = { confirmAndRun(act, ctx, msg, targets, scope, step, cmdId, token, state, detail, "ALL") },
                        modifier = Modifier.weight(1f),
                        enabled = targets.value.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (dark) Color(0xFF8E0000) else Color(0xFFB71C1C),
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(
                            if (targets.value.isNotEmpty()) "전체 청산 (${targets.value.size})" else "전체 청산",
                            fontSize = 13.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                        )
                    }
                }
                // The explanation appears only when the server did not report side_close, the same
                // case in which the long and short buttons are missing.
                if (!sideClose.value) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "맥이 ★방향 청산을 지원하지 않습니다★ — 봇을 업데이트·재기동하면 롱·숏 버튼이 나타납니다.",
                        color = subColor(), fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Card {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "대상 ${targets.value.size}건",
                            color = fgColor("black"), fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        )
                        // Reloading sets the step back to LOADING, so the list is replaced by the
                        // loading card until the new preview returns.
                        Button(
                            onClick = {
                                scope.launch {
                                    loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isSystemInDarkTheme()) Color(0xFF1565C0) else Color(0xFF1D4ED8),
                                contentColor = Color.White,
                            ),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            Text("새로고침")
                        }
                    }
                    Text(
                        "계정·모드 ${scopeTxt.value}  ·  데이터 ${dataKst.value}",
                        color = subColor(), fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // 숫자 부분의 부호로 글자색을 고른다
                    val fgOf = remember {
                        { txt: String ->
                            val v = txt.filter { it.isDigit() || it == '-' || it == '.' }.toFloatOrNull()
                            // Only digits, minus signs and dots survive the filter above.
                            // "+1,234.5 USDT" becomes 1234.5 and turns red, "-3.20%" becomes -3.2
                            // and turns blue, and "0.00" is black. A bare "-" or an empty string
                            // cannot be parsed and is gray.
                            when {
                                v == null -> "gray"
                                v > 0f -> "red"
                                v < 0f -> "blue"
                                else -> "black"
                            }
                        }
                    }
                    // Rows are grouped as long, then short, then anything else. A side that is
                    // neither LONG nor SHORT, including an empty one, goes into the third group.
                    // Groups with no rows draw nothing, not even their heading.
                    val sideGroups = listOf(
                        Triple("롱 (LONG)", "red", targets.value.filter { it.optString("position_side") == "LONG" }),
                        Triple("숏 (SHORT)", "blue", targets.value.filter { it.optString("position_side") == "SHORT" }),
                        Triple(
                            "기타", "black",
                            targets.value.filter {
                                it.optString("position_side") != "LONG" && it.optString("position_side") != "SHORT"
                            },
                        ),
                    )
                    for ((gLabel, gColor, gItems) in sideGroups) {
                        if (gItems.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "$gLabel  ${gItems.size}건",
                                color = fgColor(gColor), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                softWrap = false, maxLines = 1,
                            )
                            for (t in gItems) {
                                val side = t.optString("position_side")
                                val pnlTxt = t.optString("pnl")
                                val roiTxt = t.optString("roi")
                                // Only the side text is coloured by direction. The symbol keeps
                                // the default colour so the two read as separate fields.
                                val sideFg = when (side) {
                                    "LONG" -> "red"
                                    "SHORT" -> "blue"
                                    else -> "black"
                                }
                                Row(
                                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    Row {
                                        Text(
                                            t.optString("symbol") + "  ",
                                            color = fgColor("black"), fontSize = 14.sp, softWrap = false, maxLines = 1,
                                        )
                                        Text(
                                            side,
                                            color = fgColor(sideFg), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                            softWrap = false, maxLines = 1,
                                        )
                                    }
                                    Row {
                                        Text(
                                            t.optString("size_txt") + " / ",
                                            color = subColor(), fontSize = 14.sp, softWrap = false, maxLines = 1,
                                        )
                                        // P&L and ROI are each coloured by their own sign through
                                        // fgOf, so each text in a row gets its own colour.
                                        Text(
                                            pnlTxt,
                                            color = fgColor(fgOf(pnlTxt)), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                            softWrap = false, maxLines = 1,
                                        )
                                        Text(" / ", color = subColor(), fontSize = 14.sp, softWrap = false, maxLines = 1)
                                        Text(
                                            roiTxt,
                                            color = fgColor(fgOf(roiTxt)), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                            softWrap = false, maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Card {
                    Text(
                        "확인 후 생체인증을 거쳐 실행합니다. 확인 유효시간 60초.",
                        color = subColor(), fontSize = 13.sp,
                    )
                    // msg is shared with confirmAndRun, so its texts, such as the no-activity or
                    // no-targets notices, appear in this card under the instructions.
                    if (msg.value.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(msg.value, color = warnColor(), fontSize = 13.sp)
                    }
                }
            }
            // Shown when it is unknown whether the server accepted the command. The retry button
            // polls the same cmdId again and never sends a new close.
            CloseStep.UNCERTAIN -> {
                Card {
                    Text("접수 여부 미확정", color = warnColor(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(msg.value, color = subColor(), fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    // take(8) shows at most the first eight characters of the id. A shorter id is
                    // shown whole.
                    Text(
                        "명령 ${cmdId.value.take(8)}… 를 계속 추적합니다. ★새 명령을 만들지 않습니다★",
                        color = subColor(), fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = { scope.launch { poll(step, ctx, cmdId, state, detail) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("다시 확인")
                    }
                }
            }
            CloseStep.SENDING -> {
                Card {
                    Text("전송 중…")
                }
            }
            // poll rewrites state and detail each round, so this card refreshes about every 1.5 s
            // while polling runs.
            CloseStep.RUNNING -> {
                Card {
                    Text(
                        "진행 중 — ${state.value}",
                        color = fgColor("black"), fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    Text("접수됨 · 거래소 확인 중입니다 (완료 아님)", color = subColor(), fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    detail.value.forEach {
                        Text(it, color = subColor(), fontSize = 13.sp)
                    }
                }
            }
            CloseStep.FINISHED -> {
                Card {
                    // Known final states map to headings. Anything else, such as the TIMEOUT that
                    // poll writes after its last round, is shown as the raw string.
                    val head = when (state.value) {
                        "TARGET_CHANGED" -> "대상이 바뀌어 중단"
                        "PARTIAL" -> "일부만 청산됨"
                        "DONE" -> "전량 청산 완료"
                        "REJECTED" -> "거부됨"
                        "UNRESOLVED" -> "미확정 — 직접 확인 필요"
                        else -> state.value
                    }
                    Text(
                        head,
                        color = if (state.value == "DONE") fgColor("red") else warnColor(),
                        fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    detail.value.forEach {
                        Text(it, color = subColor(), fontSize = 13.sp)
                    }
                    // These three outcomes may leave positions open, so the manual-check notice is
                    // added. DONE, REJECTED and TIMEOUT do not get it.
                    if (state.value == "UNRESOLVED" || state.value == "PARTIAL" || state.value == "TARGET_CHANGED") {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "★자동 재시도하지 않습니다★ — 포지션을 직접 확인하세요.",
                            color = warnColor(), fontSize = 13.sp,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Same reset as the blocked card's reload: the saved pending id is
                            // dropped, the tracked id cleared, and a fresh preview starts at
                            // LOADING.
                            Prefs.clearPendingCmd(ctx)
                            cmdId.value = ""
                            loadPreview(step, msg, ctx, targets, token, sideClose, scopeTxt, dataKst, cmdId)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("처음으로")
                }
            }
        }
    }
}


/**
 * Checks the chosen side, then shows a biometric prompt whose callback carries on from there. This
 * function sends nothing itself. LONG and SHORT count rows with that position_side, and any other
 * value counts all targets. Example: two LONG rows and one SHORT row with side "SHORT" give nSide
 * 1 and the subtitle "★숏★ 1건을 시장가로 청산합니다".
 */
private fun confirmAndRun(
    act: FragmentActivity?,
    ctx: Context,
    msg: MutableState<String>,
    targets: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    step: MutableState<CloseStep>,
    cmdId: MutableState<String>,
    token: MutableState<String>,
    state: MutableState<String>,
    detail: MutableState<List<String>>,
    side: String,              // LONG / SHORT, 그 외는 전체
) {
    // BiometricPrompt needs a FragmentActivity. Without one, only the message is set and nothing
    // else happens.
    if (act == null) { msg.value = "생체인증을 띄울 수 없습니다"; return }
    val nSide = when (side) {
        "LONG" -> targets.value.count { it.optString("position_side") == "LONG" }
        "SHORT" -> targets.value.count { it.optString("position_side") == "SHORT" }
        else -> targets.value.size
    }
    // A zero count stops here with a message, before any prompt is shown.
    if (nSide <= 0) { msg.value = "그 방향의 대상이 없습니다"; return }
    val sideTxt = if (side == "LONG") "롱" else if (side == "SHORT") "숏" else "전체"

    // The main executor delivers the prompt callbacks on the main thread, where the Compose state
    // holders handed to the callback are written.
    val exec = ContextCompat.getMainExecutor(ctx)
    // Cancelling with the negative button also ends in the callback's onAuthenticationError.
    val prompt = BiometricPrompt(act, exec,
        CloseAllScreenPromptCallback(scope, ctx, step, cmdId, msg, side, token, state, detail))
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("일괄 청산")
            .setSubtitle("★$sideTxt★ ${nSide}건을 시장가로 청산합니다")
            .setNegativeButtonText("취소")
            .build()
    )
}

/**
 * Local Card used by every screen here. It is a full-width rounded Surface in cardColor around a
 * padded Column, so its children stack vertically and start-aligned.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = cardColor()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { content() }
    }
}

@Composable
private fun DirLine(v: Item) {
    // "최고 "/"최저 " 접두 제거
    val t = v.txt.replace("최고 ", "").replace("최저 ", "")
    // The colour comes from the item's fg code through fgColor. No line limit is set, so a long
    // line wraps over the full width instead of being cut.
    Text(t, Modifier.fillMaxWidth().padding(vertical = 3.dp),
        color = fgColor(v.fg), fontSize = 14.sp, fontWeight = FontWeight.Medium)
}


// Draws the day's peak and trough row, shrinking the text so it fits the available width.
@Composable
private fun DayHiLoRow(peakPnl: Item, peakRoi: Item, troughPnl: Item, troughRoi: Item) {
    val sub = subColor()
    val label = "당일 최고·최저"
    val ppC = fgColor(peakPnl.fg); val prC = fgColor(peakRoi.fg)
    val tpC = fgColor(troughPnl.fg); val trC = fgColor(troughRoi.fg)
    // All four values go into one AnnotatedString so they can be measured and scaled as a single
    // line. Each value keeps its own colour, and the separators use the secondary colour.
    val ann = buildAnnotatedString {
        withStyle(SpanStyle(color = ppC, fontWeight = FontWeight.Medium)) { append(peakPnl.txt) }
        withStyle(SpanStyle(color = sub)) { append(" / ") }
        withStyle(SpanStyle(color = prC, fontWeight = FontWeight.Medium)) { append(peakRoi.txt) }
        withStyle(SpanStyle(color = sub)) { append("  │  ") }
        withStyle(SpanStyle(color = tpC, fontWeight = FontWeight.Medium)) { append(troughPnl.txt) }
        withStyle(SpanStyle(color = sub)) { append(" / ") }
        withStyle(SpanStyle(color = trC, fontWeight = FontWeight.Medium)) { append(troughRoi.txt) }
    }
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        val tm = rememberTextMeasurer()
        // A 10 dp gap is reserved so the label and the values do not touch when SpaceBetween
        // pushes them apart.
        val gapPx = with(LocalDensity.current) { 10.dp.roundToPx() }
        // maxW can be zero or negative in a very narrow layout. The shrink step below is skipped
        // then and the text is drawn at full size.
        val maxW = constraints.maxWidth - gapPx
        // 값이 잘리지 않도록 폰트 크기를 글자 폭에 맞춰 함께 줄임
        fun widthAt(f: Float): Int {
            // widthAt measures the label and the values at one shared scale with wrapping off. The
            // sum is the single-line width the Row will need at that scale.
            val l = tm.measure(AnnotatedString(label), TextStyle(fontSize = (DAYHILO_LABEL_SP * f).sp),
                softWrap = false, maxLines = 1).size.width
            val v = tm.measure(ann, TextStyle(fontSize = (DAYHILO_BASE_SP * f).sp),
                softWrap = false, maxLines = 1).size.width
            return l + v
        }
        var scale = 1f
        var total = widthAt(scale)
        // When the full-size width is too wide, the first guess scales it proportionally. Example:
        // maxW 900 px and total 1000 px give scale 0.9. If the text still measures wider than 900
        // px at 0.9, the loop tries 0.873, then about 0.847, and stops at the first fit or after
        // 60 tries.
        if (total > maxW && total > 0 && maxW > 0) {
            scale = maxW.toFloat() / total
            // Each try re-measures both texts, so one composition can make up to 61 width checks.
            // If no try fits, the scale left after the last multiplication is used.
            for (i in 0 until DAYHILO_MAX_STEPS) { if (widthAt(scale) <= maxW) break; scale *= DAYHILO_SHRINK }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            // Both texts use visible overflow and no wrapping, so at the chosen scale they always
            // draw on one line and share the same factor.
            Text(label, style = TextStyle(color = sub, fontSize = (DAYHILO_LABEL_SP * scale).sp),
                overflow = TextOverflow.Visible, softWrap = false, maxLines = 1)
            Text(ann, style = TextStyle(fontSize = (DAYHILO_BASE_SP * scale).sp),
                overflow = TextOverflow.Visible, softWrap = false, maxLines = 1)
        }
    }
}


/**
 * Same wording as entryLabel but for one direction's state string. Any value other than the three
 * known ones reads as "cannot confirm".
 */
@Composable private fun dirLabel(state: String) = when (state) { "PARTIAL" -> "일부 제한"; "ALLOW" -> "진입 허용"; "BLOCKED" -> "진입 제한"; else -> "상태 확인 불가" }
/**
 * Reasons are tagged with a prefix. This draws only those with the given prefix and strips it, so
 * "#B# abc" under prefix "#B# " becomes "· abc". With no match it returns before drawing the
 * title, so an empty group leaves no gap.
 */
@Composable private fun EntryReasonGroup(title: String, prefix: String, reasons: List<String>, color: Color) {
    val xs = reasons.filter { it.startsWith(prefix) }; if (xs.isEmpty()) return
    Text(title, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp), color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    xs.forEach { Text("· ${it.removePrefix(prefix)}", color = color, fontSize = 13.sp); Spacer(Modifier.height(3.dp)) }
}


/**
 * Both labels use weight(1f, fill = false). When space runs short the labels shrink, while the two
 * values keep their full width.
 */
@Composable private fun BtcRateRow(yest: Item, today: Item) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text("전일 확정", modifier = Modifier.weight(1f, fill = false), color = subColor(), fontSize = 14.sp, maxLines = 1)
        Spacer(Modifier.width(6.dp)); Text(yest.txt, color = fgColor(yest.fg), fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Text("  ·  ", color = subColor(), fontSize = 16.sp, maxLines = 1); Text("당일 09시", modifier = Modifier.weight(1f, fill = false), color = subColor(), fontSize = 14.sp, maxLines = 1)
        Spacer(Modifier.width(6.dp)); Text(today.txt, color = fgColor(today.fg), fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * A null EntryStat or a null state reads as "cannot confirm", the same as any unknown state.
 */
@Composable fun entryLabel(es: EntryStat?) = when (es?.state) { "PARTIAL" -> "일부 제한"; "ALLOW" -> "진입 허용"; "BLOCKED" -> "진입 제한"; else -> "상태 확인 불가" }
/**
 * ALLOW has its own dark and light colours. PARTIAL uses the warning colour and BLOCKED the red
 * text colour. Null or unknown states are gray, so they never look allowed.
 */
@Composable fun entryColor(es: EntryStat?): Color { val dark = isSystemInDarkTheme(); return when (es?.state) { "PARTIAL" -> warnColor(); "ALLOW" -> if (dark) Color(0xFF3FB950) else Color(0xFF1A7F37); "BLOCKED" -> fgColor("red"); else -> fgColor("gray") } }
// 머리 카드 [진입 거래] 버튼의 글자: 현재 진입 상태를 그 색으로 보인다.
@Composable fun EntryButtonLabel(es: MutableState<EntryStat?>) {
    // It takes the holder rather than its value, so es.value is read inside this composable's own
    // scope.
    Text("진입 거래 · " + entryLabel(es.value), color = entryColor(es.value), fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
}


// 자동 진입 제한 상세 표시 다이얼로그.
@Composable
private fun EntryDetailDialog(es: EntryStat?, onClose: () -> Unit) {
    // Tapping outside the dialog and the close button both call onClose. The caller hides the
    // dialog by clearing its flag.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("닫기") } },
        title = { Text("자동 진입 상태 : " + entryLabel(es)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A missing report and an UNKNOWN state share one warning, so an earlier allow
                // state is never shown for them.
                if (es == null || es.state == "UNKNOWN") {
                    Text(
                        "봇 보고를 받지 못했거나 오래되었습니다.\n★이전 '허용' 표시를 그대로 두지 않습니다★ — 현재 제한 상태는 알 수 없습니다.",
                        fontSize = 14.sp, color = warnColor())
                } else {
                    Text(
                        "롱 : " + dirLabel(es.longState) + "    ·    숏 : " + dirLabel(es.shortState),
                        fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    if (es.reasons.isEmpty()) {
                        Text("제한 없음 — 봇이 보고한 차단 사유가 없습니다.", fontSize = 14.sp, color = subColor())
                    } else {
                        // The four groups are drawn in a fixed order, starting with what blocks
                        // entry now. Reasons without one of these four prefixes are not shown
                        // anywhere.
                        EntryReasonGroup("지금 막는 것", "#B# ", es.reasons, fgColor("red"))
                        EntryReasonGroup("막힐 수 있는 것", "#W# ", es.reasons, warnColor())
                        EntryReasonGroup("확인 못 한 것", "#U# ", es.reasons, warnColor())
                        EntryReasonGroup("현재 확인된 상태", "#I# ", es.reasons, subColor())
                    }
                    if (es.note.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(es.note, fontSize = 13.sp, color = subColor())
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "※ 이 표시는 ★봇 전체의 진입 제한★ 입니다. 후보별 신호 발생과 AI 심사 결과는 별개이며, 제한이 없어도 심사에서 진입하지 않을 수 있습니다.",
                    fontSize = 12.sp, color = subColor())
            }
        },
    )
}

// TsConn 연결 상태가 OK가 아니면 안내 카드를 보여주고, needOpen일 때만 [열기] 버튼을 낸다.
@Composable
private fun TsConnLine(ts: TsConn.State?) {
    val ctx = LocalContext.current
    // A null state, or one reached and authenticated, draws nothing at all, not even the spacer.
    if (ts == null || (ts.reach == "OK" && ts.auth == "OK")) return
    Spacer(Modifier.height(6.dp))
    Card {
        Text(ts.message, fontSize = 13.sp, fontWeight = FontWeight.Medium,
             color = warnColor())
        Text(ts.detail, fontSize = 12.sp, color = subColor())
        // needOpen alone decides whether the open button appears. The card text comes from the
        // state's message and detail.
        if (ts.needOpen) {
            TextButton(onClick = { TsConn.openApp(ctx) }) { Text("열기") }
        }
    }
}


@Composable
private fun KvRow2(label: String, a: Item, b: Item) {
    // The label takes whatever width the value pair leaves, up to two lines. weight(1f, fill =
    // false) lets it shrink without making it fill the row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = subColor(), fontSize = 14.sp, maxLines = 2,
            modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(a.txt, color = fgColor(a.fg), fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Text("  /  ", color = subColor(), fontSize = 16.sp)
            Text(b.txt, color = fgColor(b.fg), fontSize = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

/**
 * Single-value form of KvRow2. big switches the value to 24 sp bold, which the BTC price row uses.
 */
@Composable
private fun KvRow(label: String, v: Item, big: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = subColor(), fontSize = 14.sp)
        Text(
            v.txt,
            color = fgColor(v.fg),
            fontSize = if (big) 24.sp else 20.sp,
            fontWeight = if (big) FontWeight.Bold else FontWeight.Medium,
        )
    }
}


/**
 * The chart screen restores its settings from Prefs and starts its bar list from BarCache. While
 * RESUMED it runs a ChartScreenLoop that receives most of the holders below and updates them.
 * Values written off the UI thread travel through atomics (feedRef, wsMs, the retry counters).
 * Once a second they are copied into Compose state, from which the receive and data status lines
 * are derived.
 */
@Composable
fun ChartScreen() {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Only the account load is used, for the day P&L drawn over the chart.
    val (load) = rememberLiveState()

    // ---- settings restored from Prefs ----
    val tfHolder = remember { mutableStateOf(Tf.of(Prefs.chartTf(ctx))) }; var tf by tfHolder
    // Each Holder and by-delegate pair refers to the same state. The holders are handed to
    // ChartScreenLoop, while this screen reads and writes through the delegates. Starting from the
    // cache lets a chart appear before any request returns.
    val barsHolder = remember { mutableStateOf(BarCache.get(Tf.of(Prefs.chartTf(ctx)))) }; var bars by barsHolder   // cached bars of the selected interval
    // note starts as the loading text only when there were no cached bars. It is shown in the
    // empty chart area and added to the counts line when bars exist.
    val noteHolder = remember { mutableStateOf(if (bars.isEmpty()) "불러오는 중…" else "") }; var note by noteHolder
    // Receive status shown in the status lines.
    val feedStateHolder = remember { mutableStateOf(Market.FeedState.IDLE) }; var feedState by feedStateHolder
    val feedNoteHolder = remember { mutableStateOf<String?>(null) }; var feedNote by feedNoteHolder
    val lastWsMsHolder = remember { mutableStateOf(0L) }; var lastWsMs by lastWsMsHolder    // wall time of the last WebSocket frame
    // Number of bars missing inside the merged list. applyBars sets it after every merge, and it
    // drives the gap texts in the data line.
    val missingHolder = remember { mutableStateOf(0) }; var missing by missingHolder

    // Wall clock used by the liveness checks below.
    val nowMsHolder = remember { mutableStateOf(System.currentTimeMillis()) }; var nowMs by nowMsHolder

    // Indicator settings (persisted).
    var showSet by remember { mutableStateOf(false) }
    // IntArray of the three MA periods. maLines reads indexes 0 to 2, so the array must hold at
    // least three values.
    var periods by remember { mutableStateOf(Prefs.maPeriods(ctx)) }
    var vwmaOn by remember { mutableStateOf(Prefs.vwmaOn(ctx)) }

    // Read from LocalConfiguration, so a rotation that recomposes this screen switches between the
    // two layouts at the end.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // ---- chart view state, rebuilt whenever tf changes ----
    val cachedN = remember(tf) { BarCache.get(tf).size }
    // Every object keyed on tf below is rebuilt when tf changes. A new interval therefore starts
    // with a fresh viewport, an empty inbox and cleared retry counters.
    val viewport = remember(tf) { ChartViewport(cachedN, CHART_DEFAULT_VISIBLE, CHART_MAX_VISIBLE) }
    // If the cache already had bars, the viewport was built with that count. It then counts as set
    // up, and applyBars only follows the end instead of resetting it.
    val vpInitHolder = remember(tf) { mutableStateOf(cachedN > 0) }
    // Thread-safe queue of Kline updates handed to ChartScreenLoop, so one thread can add items
    // while another drains them.
    val inbox = remember(tf) { ConcurrentLinkedQueue<Kline>() }
    // Listener-thread -> UI-loop handoff of the feed state and reason.
    val feedRef = remember(tf) { AtomicReference<Pair<Market.FeedState, String?>>(Market.FeedState.IDLE to null) }
    // Receipt time of the last feed frame, written from the listener thread.
    val wsMs = remember(tf) { AtomicLong(0L) }
    // Flag handed to ChartScreenLoop. It is atomic so any thread can set or clear it without
    // locking.
    val tailNeed = remember(tf) { AtomicBoolean(false) }
    // Set by the manual reload button, picked up by the loop.
    val manualReq = remember(tf) { AtomicBoolean(false) }
    // Gap recovery attempts: (time of last attempt, repeat count).
    val gapTry = remember(tf) { AtomicReference(0L to 0) }
    // Set once gap recovery gives up. Together with missing > 0 it switches the data line to the
    // unrecoverable text.
    val gapStuckHolder = remember(tf) { mutableStateOf(false) }; var gapStuck by gapStuckHolder
    // Stale-bar recovery attempts: (time of last attempt, repeat count).
    val staleTry = remember(tf) { AtomicReference(0L to 0) }
    val staleStuckHolder = remember(tf) { mutableStateOf(false) }; var staleStuck by staleStuckHolder

    val dm = remember { ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }

    // Runs only while the screen is resumed; cancelled on pause.
    LaunchedEffect(owner, tf) {
        // The effect is keyed on owner and tf. Picking a new interval cancels the old loop and its
        // feed, and starts one bound to the new tf-keyed objects.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Feed, load, backfill and manual reload run in ChartScreenLoop for this tf.
            launch { with(ChartScreenLoop(feedRef, tailNeed, inbox, wsMs, staleTry, gapTry, manualReq, tfHolder, dm, viewport, barsHolder, missingHolder, vpInitHolder, noteHolder, staleStuckHolder, gapStuckHolder, feedStateHolder, feedNoteHolder, lastWsMsHolder, nowMsHolder)) { runLoop() } }
            // Every second the atomic feed state, the last frame time and the wall clock are
            // copied into Compose state. The ticking nowMs is what keeps the delay and staleness
            // texts moving even when no data arrives.
            while (true) {
                val (state, reason) = feedRef.get()
                feedState = state
                feedNote = reason
                lastWsMs = wsMs.get()
                nowMs = System.currentTimeMillis()
                delay(1_000L)
            }
        }
    }

    // RestGuard.bannedUntilMs is read on every recomposition. Since nowMs moves each second, the
    // banned line clears by itself once that time has passed.
    val banned = RestGuard.bannedUntilMs > nowMs
    // Count from Market.staleCount for the current bars, interval and clock. A non-zero value
    // switches the data line to one of the past-bar texts.
    val staleN = Market.staleCount(bars, tf, nowMs)

    // Receiving is live while a frame arrived within the last 90 s.
    val recvLive = feedState == Market.FeedState.OPEN && lastWsMs > 0L && nowMs - lastWsMs <= 90_000L
    // Cases are checked from the top, so a ban wins over any feed state. Example: OPEN with the
    // last frame 30 s ago is live. At 95 s it gives "수신 지연 95초". OPEN with lastWsMs still 0 means
    // connected but nothing received yet.
    val recvLine = when {
        banned -> "red" to "수신 중단 — ★바이낸스가 이 IP 를 차단함★ (봇 주문에 영향 가능)"
        feedState == com.garvezo.phone.Market.FeedState.OPEN && lastWsMs == 0L -> "gray" to "연결됨 · 수신 대기"
        recvLive -> "blue" to "실시간 수신 중"
        feedState == com.garvezo.phone.Market.FeedState.OPEN      -> "red"  to "수신 지연 ${(nowMs - lastWsMs) / 1000}초"
        feedState == com.garvezo.phone.Market.FeedState.CONNECTING -> "gray" to "연결 중…"
        feedState == com.garvezo.phone.Market.FeedState.RETRYING   -> "red"  to "재연결 대기" + (feedNote?.let { " ($it)" } ?: "")
        feedState == com.garvezo.phone.Market.FeedState.STOPPED    -> "red"  to "수신 중단" + (feedNote?.let { " ($it)" } ?: "")
        else                        -> "gray" to "대기"
    }
    // Here too the first match wins, in this order: no bars, missing bars, unconfirmed past bars,
    // no frame received yet, a last bar that is not the current interval. Only after all of these
    // does the live check decide between current and stopped.
    val dataLine = when {
        bars.isEmpty() -> "gray" to (note.ifBlank { "데이터 없음" })
        missing > 0 && gapStuck -> "red" to "봉 누락 ${missing}개 — ★복구 불가 · 불완전 상태★ (반복 조회 중단)"
        missing > 0 -> "red" to "봉 누락 ${missing}개 — 보충 중"
        staleN > 0 && staleStuck -> "red" to "과거 봉 ${staleN}개 미확정 — ★복구 불가 · 불완전 상태★ (반복 조회 중단)"
        staleN > 0 -> "red" to "★과거 봉 확인 중★ ${staleN}개 — 확정 전까지 종가·거래량 미완성"
        lastWsMs == 0L -> "red" to "★저장된 값 표시 중 — 실시간 아님★"
        !Market.lastIsCurrent(bars, tf) -> "red" to "현재 봉 미도달 — 보충 중"
        recvLive -> "blue" to "최신"
        else -> "red" to "갱신 멈춤 — 표시값은 과거일 수 있음"
    }

    // MA lines, plus the plain VWMA when enabled.
    val maLines = remember(bars, periods, vwmaOn) {
        // Recomputed only when bars, periods or the VWMA switch change. With no bars there are no
        // lines and the legend is empty.
        if (bars.isEmpty()) emptyList()
        else buildList {
            add(MaLine("MA", periods[0], ChartColors.ma7, Market.sma(bars, periods[0]), null))
            add(MaLine("MA", periods[1], ChartColors.ma25, Market.sma(bars, periods[1]), null))
            add(MaLine("MA", periods[2], ChartColors.ma99, Market.sma(bars, periods[2]), null))
            // The VWMA line reuses the middle period, periods[1], and takes the same nullable last
            // argument as the MA lines.
            if (vwmaOn) add(MaLine("VWMA(일반)", periods[1], ChartColors.vwma, Market.vwma(bars, periods[1]), null))
        }
    }

    // ---- selectors ----
    val onPickTf: (Tf) -> Unit = { t ->
        tf = t; Prefs.saveChartTf(ctx, t); bars = BarCache.get(t); missing = 0; lastWsMs = 0
        feedState = Market.FeedState.IDLE; feedNote = null
        note = ""
    }
    // The current interval is drawn as a filled button whose click does nothing. Other intervals
    // call onPickTf, which swaps in the cached bars and clears missing and the feed status. The tf
    // change then restarts the loop through its effect key.
    val tfBtn: @Composable (Tf, Modifier) -> Unit = { t, mod ->
        if (t == tf) Button(onClick = {}, modifier = mod) { Text(t.label) }
        else OutlinedButton(onClick = { onPickTf(t) }, modifier = mod) { Text(t.label) }
    }
    val tfButtons: @Composable (vertical: Boolean) -> Unit = { vertical ->
        if (vertical) {
            // A spacer goes between buttons only and is skipped after the last entry, in both
            // orientations.
            Column(Modifier.fillMaxWidth()) { Tf.entries.forEach { t -> tfBtn(t, Modifier.fillMaxWidth()); if (t != Tf.entries.last()) Spacer(Modifier.height(4.dp)) } }
        } else {
            Row(Modifier.fillMaxWidth()) { Tf.entries.forEach { t -> tfBtn(t, Modifier.weight(1f)); if (t != Tf.entries.last()) Spacer(Modifier.width(6.dp)) } }
        }
    }
    // The close button only opens CloseAllActivity. fs sets the font size, so the narrow landscape
    // rail can use a smaller label.
    val closeAll: @Composable (Modifier, Float) -> Unit = { mod, fs ->
        Button(onClick = { ctx.startActivity(Intent(ctx, CloseAllActivity::class.java)) }, modifier = mod,
            colors = ButtonDefaults.buttonColors(containerColor = if (isSystemInDarkTheme()) Color(0xFFC62828) else Color(0xFFD32F2F), contentColor = Color.White)
        ) { Text("전체 닫기", fontSize = fs.sp) }
    }
    val actionButtons: @Composable (vertical: Boolean) -> Unit = { vertical ->
        if (vertical) {
            Column(Modifier.fillMaxWidth()) {
                // The reload button only raises manualReq for the loop to pick up. The note shows
                // the progress text in the meantime.
                OutlinedButton(onClick = { manualReq.set(true); note = "다시 불러오는 중…" }, modifier = Modifier.fillMaxWidth()) { Text("다시 불러오기") }
                Spacer(Modifier.height(4.dp))
                closeAll(Modifier.fillMaxWidth(), 13f)
            }
        } else {
            Row(Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = { manualReq.set(true); note = "다시 불러오는 중…" }, modifier = Modifier.weight(1f)) { Text("다시 불러오기") }
                Spacer(Modifier.width(6.dp))
                closeAll(Modifier.weight(1f), 14f)
            }
        }
    }

    // Settings toggle + (when open) the indicator panel.
    val setToggle: @Composable () -> Unit = {
        OutlinedButton(onClick = { showSet = !showSet }, modifier = Modifier.fillMaxWidth()) { Text("설정") }
    }
    // The text fields start from periods each time the panel opens. Their state lives inside this
    // lambda, so closing and reopening the panel drops any unsaved edits.
    val setPanel: @Composable () -> Unit = {
        var a by remember { mutableStateOf(periods[0].toString()) }
        var b by remember { mutableStateOf(periods[1].toString()) }
        var c by remember { mutableStateOf(periods[2].toString()) }
        Text("이동평균 기간 (1~400)", fontSize = 13.sp, color = subColor())
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Fields accept digits only, at most three. On apply an empty field falls back to 7,
            // 25 or 99. The fields are then rewritten from the array Prefs.saveMaPeriods returns,
            // so they show what was stored.
            MaField(a, ChartColors.ma7, Modifier.weight(1f)) { a = it }
            Spacer(Modifier.width(6.dp))
            MaField(b, ChartColors.ma25, Modifier.weight(1f)) { b = it }
            Spacer(Modifier.width(6.dp))
            MaField(c, ChartColors.ma99, Modifier.weight(1f)) { c = it }
        }
        Spacer(Modifier.height(6.dp))
        Button(onClick = { periods = Prefs.saveMaPeriods(ctx, a.toIntOrNull() ?: 7, b.toIntOrNull() ?: 25, c.toIntOrNull() ?: 99)
            a = periods[0].toString(); b = periods[1].toString(); c = periods[2].toString() }, modifier = Modifier.fillMaxWidth()) { Text("적용") }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("VWMA 표시 (거래량 가중)", fontSize = 14.sp)
                Text("★일반 VWMA 다 — 봇 VPB 기준선과 같다고 확인된 것은 아니다★", fontSize = 11.sp, color = warnColor())
            }
            // The switch writes both the screen state and Prefs, so the VWMA line appears at once
            // and stays after a restart.
            Switch(checked = vwmaOn, onCheckedChange = { vwmaOn = it; Prefs.setVwmaOn(ctx, it) })
        }
        Spacer(Modifier.height(8.dp))
        Text("조회 보호: 적재 limit=499(weight 2) · 보충 limit=100(weight 1) · 분당 5회 상한 · 갱신은 WebSocket(weight 0) · 418/429 시 전면 중단", fontSize = 11.sp, color = subColor())
    }

    // ---- chart area, with the day P&L overlaid when an account snapshot is loaded ----
    val chartArea: @Composable (Modifier) -> Unit = { mod ->
        Box(mod, contentAlignment = Alignment.TopStart) {
            // With no bars the note replaces the chart. The P&L overlay below is drawn on top in
            // either case.
            if (bars.isEmpty()) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(note.ifBlank { "불러오는 중…" }, fontSize = 14.sp, color = subColor())
            } else CandleChart(bars, tf, maLines, viewport, Modifier.fillMaxSize())
            (load as? Load.Ok)?.snap?.let { sn -> Row(Modifier.align(Alignment.TopStart), verticalAlignment = Alignment.Bottom) {
                // The overlay uses chartFgColor so the day P&L matches the chart's up and down
                // colours rather than the status screen's colours.
                Text(sn.item("day_pnl").txt, color = chartFgColor(sn.item("day_pnl").fg), fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
                Text(" / ", color = chartFgColor("none"), fontSize = 25.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
                Text(sn.item("day_roi").txt, color = chartFgColor(sn.item("day_roi").fg), fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, softWrap = false, maxLines = 1)
            } }
        }
    }

    // Receive line, data line, bar counts and (for daily bars) the day-boundary hint.
    val statusLines: @Composable () -> Unit = {
        Text("수신 · ${recvLine.second}", fontSize = 12.sp, color = fgColor(recvLine.first))
        Text("데이터 · ${dataLine.second}", fontSize = 12.sp, color = fgColor(dataLine.first))
        Text("봉 ${bars.size}개 · 보이는 ${viewport.count.toInt()}개 · weight1m ${RestGuard.usedWeight1m}" + if (note.isNotBlank() && bars.isNotEmpty()) " · $note" else "", fontSize = 11.sp, color = subColor())
        if (tf == Tf.D1) Text("일봉 경계는 바이낸스 기준 UTC 00:00 = ★KST 09:00★", fontSize = 11.sp, color = subColor())
    }

    // Both layouts reuse the same control lambdas, so a change to a control shows up in both
    // orientations.
    if (isLandscape) {
        // Landscape: chart on the left, a narrow scrollable rail with the controls on the right.
        Row(Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp)) {
            chartArea(Modifier.weight(1f).fillMaxHeight())
            Spacer(Modifier.width(8.dp))
            Column(Modifier.width(176.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                Text("BTCUSDT 선물", fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.height(6.dp)); tfButtons(true)
                Spacer(Modifier.height(6.dp)); actionButtons(true)
                Spacer(Modifier.height(8.dp)); ChartLegend(maLines)
                Spacer(Modifier.height(6.dp)); statusLines()
                Spacer(Modifier.height(8.dp)); setToggle()
                if (showSet) { Spacer(Modifier.height(8.dp)); setPanel() }
            }
        }
    } else {
        // Portrait: a single column with the chart taking the remaining height.
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(10.dp)) {
            Text("BTCUSDT 무기한 선물", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp)); tfButtons(false)
            Spacer(Modifier.height(6.dp)); actionButtons(false)
            Spacer(Modifier.height(8.dp)); chartArea(Modifier.fillMaxWidth().weight(1f))
            Spacer(Modifier.height(6.dp)); ChartLegend(maLines)
            Spacer(Modifier.height(4.dp)); statusLines()
            Spacer(Modifier.height(8.dp)); setToggle()
            if (showSet) { Spacer(Modifier.height(8.dp)); setPanel() }
        }
    }
}


/**
 * Getter and setter pairs over the chart's MutableState holders. Each one reads or writes .value,
 * so a write recomposes whatever reads the same holder.
 */
private fun getTf(tfDelegate: MutableState<Tf>): Tf {
    return tfDelegate.value
}

private fun setTf(tfDelegate: MutableState<Tf>, tf: Tf) {
    tfDelegate.value = tf
}

private fun getBars(barsDelegate: MutableState<List<Kline>>): List<Kline> {
    return barsDelegate.value
}

private fun setBars(barsDelegate: MutableState<List<Kline>>, list: List<Kline>) {
    barsDelegate.value = list
}

private fun getNote(noteDelegate: MutableState<String>): String {
    return noteDelegate.value
}

private fun setNote(noteDelegate: MutableState<String>, value: String) {
    noteDelegate.value = value
}

private fun getFeedState(feedStateDelegate: MutableState<Market.FeedState>): Market.FeedState {
    return feedStateDelegate.value
}

private fun setFeedState(feedStateDelegate: MutableState<Market.FeedState>, state: Market.FeedState) {
    feedStateDelegate.value = state
}

private fun getFeedNote(feedNoteDelegate: MutableState<String?>): String? {
    return feedNoteDelegate.value
}

private fun setFeedNote(feedNoteDelegate: MutableState<String?>, value: String?) {
    feedNoteDelegate.value = value
}

private fun getLastWsMs(lastWsMsDelegate: MutableState<Long>): Long {
    return lastWsMsDelegate.value
}

private fun setLastWsMs(lastWsMsDelegate: MutableState<Long>, value: Long) {
    lastWsMsDelegate.value = value
}

private fun getMissing(missingDelegate: MutableState<Int>): Int {
    return missingDelegate.value
}

private fun setMissing(missingDelegate: MutableState<Int>, value: Int) {
    missingDelegate.value = value
}

private fun getNowMs(nowMsDelegate: MutableState<Long>): Long {
    return nowMsDelegate.value
}

private fun setNowMs(nowMsDelegate: MutableState<Long>, value: Long) {
    nowMsDelegate.value = value
}

private fun getShowSet(showSetDelegate: MutableState<Boolean>): Boolean {
    return showSetDelegate.value
}

private fun setShowSet(showSetDelegate: MutableState<Boolean>, value: Boolean) {
    showSetDelegate.value = value
}

private fun getPeriods(periodsDelegate: MutableState<IntArray>): IntArray {
    return periodsDelegate.value
}

private fun setPeriods(periodsDelegate: MutableState<IntArray>, value: IntArray) {
    periodsDelegate.value = value
}

private fun getVwmaOn(vwmaOnDelegate: MutableState<Boolean>): Boolean {
    return vwmaOnDelegate.value
}

private fun setVwmaOn(vwmaOnDelegate: MutableState<Boolean>, value: Boolean) {
    vwmaOnDelegate.value = value
}

private fun getVpInit(vpInitDelegate: MutableState<Boolean>): Boolean {
    return vpInitDelegate.value
}

private fun setVpInit(vpInitDelegate: MutableState<Boolean>, value: Boolean) {
    vpInitDelegate.value = value
}

private fun getGapStuck(gapStuckDelegate: MutableState<Boolean>): Boolean {
    return gapStuckDelegate.value
}

private fun setGapStuck(gapStuckDelegate: MutableState<Boolean>, value: Boolean) {
    gapStuckDelegate.value = value
}

private fun getStaleStuck(staleStuckDelegate: MutableState<Boolean>): Boolean {
    return staleStuckDelegate.value
}

private fun setStaleStuck(staleStuckDelegate: MutableState<Boolean>, value: Boolean) {
    staleStuckDelegate.value = value
}

// Merges incoming bars, caches them per timeframe and keeps the viewport pinned to the end.
fun applyBars(viewport: ChartViewport, barsDelegate: MutableState<List<Kline>>, tfDelegate: MutableState<Tf>, missingDelegate: MutableState<Int>, vpInitDelegate: MutableState<Boolean>, incoming: List<Kline>) {
    // oldSize is taken before the merge so followIfAtEnd can tell whether the view was at the old
    // end.
    val oldSize = getBars(barsDelegate).size
    val merged = Market.merge(getBars(barsDelegate), incoming)
    setBars(barsDelegate, merged)
    // The merged list is cached under the current tf. Returning to this interval later starts with
    // these bars immediately.
    BarCache.put(getTf(tfDelegate), merged)
    // The missing count is recomputed from the whole merged list each time, so a filled gap clears
    // the warning on the next merge.
    setMissing(missingDelegate, Market.missingCount(merged, getTf(tfDelegate)))
    // The first non-empty merge pins the view to the newest bars. An empty merge leaves the flag
    // false, so the reset waits for real data. Later merges only follow the end if the view was
    // already there.
    if (!getVpInit(vpInitDelegate) && !merged.isEmpty()) {
        viewport.resetToEnd(merged.size)
        setVpInit(vpInitDelegate, true)
    } else {
        viewport.followIfAtEnd(oldSize, merged.size)
    }
}

// A failed display query counts as screen on.
fun chartScreenScreenOn(dm: DisplayManager): Boolean {
    // Same rule as screenOn: a missing default display counts as off, and any throwable counts as
    // on.
    return try {
        val display = dm.getDisplay(Display.DEFAULT_DISPLAY)
        display != null && display.state == Display.STATE_ON
    } catch (e: Throwable) {
        true
    }
}

/**
 * Switches the interval through the holders. It stores t.api in Prefs, loads the cached bars, and
 * clears missing, the last frame time and the feed status. The loading note is set only when the
 * cache for t is empty.
 */
private fun chartScreenSelectTf(ctx: Context, tfDelegate: MutableState<Tf>, barsDelegate: MutableState<List<Kline>>, missingDelegate: MutableState<Int>, lastWsMsDelegate: MutableState<Long>, noteDelegate: MutableState<String>, feedStateDelegate: MutableState<Market.FeedState>, feedNoteDelegate: MutableState<String?>, t: Tf) {
    setTf(tfDelegate, t)
    Prefs.setChartTf(ctx, t.api)
    setBars(barsDelegate, BarCache.get(t))
    setMissing(missingDelegate, 0)
    setLastWsMs(lastWsMsDelegate, 0L)
    setNote(noteDelegate, if (getBars(barsDelegate).isEmpty()) "불러오는 중…" else "")
    setFeedState(feedStateDelegate, Market.FeedState.IDLE)
    setFeedNote(feedNoteDelegate, null)
}

// Numeric MA period input: digits only, at most three.
@Composable
private fun MaField(v: String, c: Color, modifier: Modifier, onV: (String) -> Unit) {
    // The filter runs before onV, so pasted "1a2b34" becomes "123". The keyboard type only
    // suggests digits and does not enforce them.
    OutlinedTextField(
        value = v,
        onValueChange = remember(onV) { { s: String -> onV(s.filter { it.isDigit() }.take(3)) } },
        modifier = modifier,
        textStyle = TextStyle(color = c, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = c, unfocusedTextColor = c
        )
    )
}


// Read/write accessors for the AlertsScreen state holders. Writing through
// them sets State.value, so any composition reading the value recomposes.
private var MutableState<JSONObject>.st: JSONObject
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.msg: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean>.busy: Boolean
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String?>.modeMsg: String?
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean>.showModeHelp: Boolean
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Int?>.unackN: Int?
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.dpgTarget: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.dpgDrop: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.dpgPhase: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean?>.trailSynced: Boolean?
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean?>.holdOn: Boolean?
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.holdTarget: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.holdTrail: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.holdReason: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean>.holdNeedsAck: Boolean
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.lvSum: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.recSum: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.sndSum: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.exitModeSaved: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.exitModeApplied: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean>.exitModePending: Boolean
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.exitModeBusy: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<String>.exitModeStage: String
    get() = this.value
    set(v) {
        this.value = v
    }
private var MutableState<Boolean?>.exitModeWait: Boolean?
    get() = this.value
    set(v) {
        this.value = v
    }


/**
 * Fills the alerts screen holders from four requests made one after another on Dispatchers.IO.
 * Each block writes its holders only on a 200 with a body. A failed request leaves that section
 * showing its previous values, and only the first request writes an error message.
 */
internal suspend fun alertsScreenLoad(
    ctx: Context,
    alertData: MutableState<JSONObject?>,
    alertMsg: MutableState<String>,
    sumTxt: MutableState<String>,
    recoverTxt: MutableState<String>,
    soundTxt: MutableState<String>,
    exitModeSavedTxt: MutableState<String>,
    exitModeAppliedTxt: MutableState<String>,
    exitModePending: MutableState<Boolean>,
    exitModeBusyRaw: MutableState<String>,
    exitModeStageRaw: MutableState<String>,
    exitModeWait: MutableState<Boolean?>,
    dpgTarget: MutableState<String>,
    dpgDropTxt: MutableState<String>,
    dpgPhaseTxt: MutableState<String>,
    trailSynced: MutableState<Boolean?>,
    holdOn: MutableState<Boolean?>,
    holdTargetTxt: MutableState<String>,
    holdTrailTxt: MutableState<String>,
    holdReason: MutableState<String>,
    holdNeedsAck: MutableState<Boolean>,
    unackN: MutableState<Int?>,
) {
    // 알림 상태 → DPG 상태 → 홀드 상태 → 미확인 개수 순서로 불러옴
    val (ca, oa) = withContext(Dispatchers.IO) { Api.alertState(ctx) }
    if (ca == 200 && oa != null) {
        alertData.value = oa
        alertMsg.value = ""
        // A missing cfg object is treated as empty, so every field below falls back to its
        // default.
        val cfg = oa.optJSONObject("cfg") ?: JSONObject()
        // A flag counts as on only when its value is exactly the string "1".
        fun on(k: String) = cfg.optString(k) == "1"
        // Example: level1 1, level2 2, level3 3 and level_enabled "1" give "도달 1·2·3% ON". A
        // missing level shows as "-".
        sumTxt.value = "도달 " + cfg.optString("level1", "-") + "·" + cfg.optString("level2", "-") +
            "·" + cfg.optString("level3", "-") + "% " + (if (on("level_enabled")) "ON" else "OFF")
        recoverTxt.value = "손실 회복 " + (if (on("recover_enabled")) "ON" else "OFF")
        // Sound and vibration default to on when their keys are absent. The level and recover
        // flags default to off, because on() needs an explicit "1".
        soundTxt.value = "소리 " + (if (cfg.optString("sound", "1") == "1") "ON" else "OFF") +
            " · 진동 " + (if (cfg.optString("vibrate", "1") == "1") "ON" else "OFF")
        // The same sound and vibration flags are handed to Alerts, so local notifications follow
        // the server setting.
        Alerts.setSoundVib(
            ctx,
            cfg.optString("sound", "1") == "1",
            cfg.optString("vibrate", "1") == "1",
        )
        // send_ttl_sec defaults to 1800 when missing. The sync runs on IO because
        // Alerts.syncAndPost is called from this UI coroutine.
        withContext(Dispatchers.IO) { Alerts.syncAndPost(ctx, oa.optDouble("send_ttl_sec", 1800.0)) }
    } else {
        // -1 is the no-connection code from Api. Any other status is shown as its number.
        alertMsg.value =
            if (ca == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP " + ca
    }
    val (cd, od) = withContext(Dispatchers.IO) { Api.dpgState(ctx) }
    if (cd == 200 && od != null) {
        val ms = Spec.parseExitMode(od)
        // A blank saved mode keeps the last selection instead of clearing the buttons. Applied,
        // pending, busy, stage and wait are always overwritten.
        if (ms.saved.isNotBlank()) exitModeSavedTxt.value = ms.saved
        exitModeAppliedTxt.value = ms.applied
        exitModePending.value = ms.pending
        exitModeBusyRaw.value = ms.busy
        exitModeStageRaw.value = ms.stage
        exitModeWait.value = ms.wait
        val dc = od.optJSONObject("cfg") ?: JSONObject()
        dpgTarget.value = dc.optString("target_roi", "")
        dpgDropTxt.value = dc.optString("day_trail_drop", "")
        dpgPhaseTxt.value = od.optString("trail_phase_text", "")
        // trailSynced stays null when the key is absent. The screen reads null as unknown, not as
        // out of sync.
        trailSynced.value = if (od.has("trail_synced")) od.optBoolean("trail_synced") else null
    }
    val (ch, oh) = withContext(Dispatchers.IO) { Api.holdState(ctx) }
    if (ch == 200 && oh != null) {
        val hc = oh.optJSONObject("cfg") ?: JSONObject()
        // hold_enabled defaults to on when the key is missing.
        holdOn.value = hc.optString("hold_enabled", "1") == "1"
        holdTargetTxt.value = hc.optString("hold_target", "")
        holdTrailTxt.value = hc.optString("hold_trail", "")
        val hs = oh.optJSONObject("state")
        // Without a state object, reason is blank and needs_ack is false.
        holdReason.value = hs?.optString("reason", "") ?: ""
        holdNeedsAck.value = hs?.optBoolean("needs_ack", false) ?: false
    }
    // Only unack_count is read from this response, and only on a 200 with a body.
    val (cu, ou) = withContext(Dispatchers.IO) { Api.alertEventsFiltered(ctx, "unack", 1) }
    if (cu == 200 && ou != null) {
        unackN.value = ou.optInt("unack_count", 0)
    }
}


// Starts the alerts job unless one is already running.
private fun alertsScreenSaveExitMode(
    scopeUi: CoroutineScope,
    busy: MutableState<Boolean>,
    modeMsg: MutableState<String?>,
    mt: String,
    ctx: Context,
    mv: String,
    st: MutableState<JSONObject?>,
    msg: MutableState<String>,
    lvSum: MutableState<String>,
    recSum: MutableState<String>,
    sndSum: MutableState<String>,
    exitModeSaved: MutableState<String>,
    exitModeApplied: MutableState<String>,
    exitModePending: MutableState<Boolean>,
    exitModeBusy: MutableState<String>,
    exitModeStage: MutableState<String>,
    exitModeWait: MutableState<Boolean?>,
    dpgTarget: MutableState<String>,
    dpgDrop: MutableState<String>,
    dpgPhase: MutableState<String>,
    trailSynced: MutableState<Boolean?>,
    holdOn: MutableState<Boolean?>,
    holdTarget: MutableState<String>,
    holdTrail: MutableState<String>,
    holdReason: MutableState<String>,
    holdNeedsAck: MutableState<Boolean>,
    unackN: MutableState<Int?>
) {
    // The busy check and set happen on the calling thread before the launch, so a second tap
    // before the job starts is dropped. modeMsg is cleared so the previous outcome disappears
    // while saving.
    if (!busy.busy) {
        busy.busy = true
        modeMsg.modeMsg = null
        scopeUi.launch {
            // The job receives busy as its last argument; clearing the flag is left to the
            // job, not done here.
            alertsScreenJob(
                mt, ctx, mv,
                st, msg,
                lvSum, recSum, sndSum,
                exitModeSaved, exitModeApplied, exitModePending,
                exitModeBusy, exitModeStage, exitModeWait,
                dpgTarget, dpgDrop, dpgPhase,
                trailSynced,
                holdOn, holdTarget, holdTrail,
                holdReason, holdNeedsAck, unackN,
                modeMsg, busy
            )
        }
    }
}

// Saves the exit mode (POST /v1/hold/config), reports the outcome in modeMsg, reloads the screen
// and finally releases busy.
private suspend fun alertsScreenJob(
    mt: String, ctx: Context, mv: String,
    st: MutableState<JSONObject?>, msg: MutableState<String>,
    lvSum: MutableState<String>, recSum: MutableState<String>, sndSum: MutableState<String>,
    exitModeSaved: MutableState<String>, exitModeApplied: MutableState<String>, exitModePending: MutableState<Boolean>,
    exitModeBusy: MutableState<String>, exitModeStage: MutableState<String>, exitModeWait: MutableState<Boolean?>,
    dpgTarget: MutableState<String>, dpgDrop: MutableState<String>, dpgPhase: MutableState<String>,
    trailSynced: MutableState<Boolean?>,
    holdOn: MutableState<Boolean?>, holdTarget: MutableState<String>, holdTrail: MutableState<String>,
    holdReason: MutableState<String>, holdNeedsAck: MutableState<Boolean>, unackN: MutableState<Int?>,
    modeMsg: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // Sends the chosen mode value mv through alertsScreenHoldExitMode on IO, so the network call
    // stays off the UI thread.
    try {
        val (c, o) = withContext(Dispatchers.IO) { alertsScreenHoldExitMode(ctx, mv) }
        modeMsg.modeMsg = when {
            // A 200 alone is not enough: the body must also report saved as true. Otherwise the
            // message shows the body's error or the HTTP code.
            c == 200 && o?.optBoolean("saved") == true -> "청산 모드 저장됨 — $mt"
            c == -1 -> "청산 모드 저장 실패 — 맥에 연결할 수 없습니다 (값은 바뀌지 않았습니다)"
            else -> "청산 모드 저장 실패 — ${Api.errorOr(o, "HTTP $c")}"
        }
        // The screen reloads after either outcome, so the shown mode reflects what the server
        // reports, not the tap.
        alertsScreenLoad(
            ctx, st, msg, lvSum, recSum, sndSum, exitModeSaved, exitModeApplied, exitModePending, exitModeBusy,
            exitModeStage, exitModeWait, dpgTarget, dpgDrop, dpgPhase, trailSynced, holdOn, holdTarget, holdTrail,
            holdReason, holdNeedsAck, unackN
        )
    } finally {
        // finally clears busy even if the save or the reload throws or the scope is cancelled, so
        // the mode buttons cannot stay locked.
        busy.busy = false
    }
}

/**
 * Full-width menu button with a title, a summary that turns warning-coloured when warn is true,
 * and a trailing arrow. It adds its own 8 dp gap after itself, so callers place rows one after
 * another without spacers.
 */
@Composable
private fun MenuRow(title: String, summary: String, warn: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(summary,
                color = if (warn) warnColor() else subColor(),
                fontSize = 11.sp)
        }
        Text(">", color = subColor(), fontSize = 16.sp)
    }
    Spacer(Modifier.height(8.dp))
}


@Composable
private fun EventRow(ev: AlertEvent, serverNow: Double, highlight: Boolean = false, onConfirm: (String) -> Unit) {
    // 접기/펼치기 상태(알림별, 기본 접힘)
    var open by remember(ev.id) { mutableStateOf(false) }
    Spacer(Modifier.height(6.dp))
    Column(Modifier.fillMaxWidth().background(cardColor(), RoundedCornerShape(8.dp)).padding(8.dp)) {
        if (highlight) Text("★알림에서 열린 사건★", color = warnColor(), fontSize = 10.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                // Order matters. DAY_TARGET is checked before the recover flag, and a recover
                // event with basis TOTAL gets the principal recovery label before the general
                // recover case.
                val label = when {
                    ev.kind == "DAY_TARGET" -> "당일 목표 달성"
                    ev.isRecover && ev.basis == "TOTAL" -> "원금 회복"
                    ev.isRecover -> "당일 손실 회복"
                    ev.kind == "DAY_LEVEL" -> "당일 수익률 도달"
                    else -> "실적 알림"
                }
                // The value is shown with two decimals, so 3.456 reads "3.46%".
                Text("$label  ${"%.2f".format(ev.value)}%  ·  ${Alerts.kst(ev.calcTs)}",
                    color = fgColor("black"), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // 전달 지연(서버 기록↔수신) / 미수신 경고
                ev.postedTs?.let { pt ->
                    val lag = pt - ev.createdTs
                    // The lag is the posted time minus the created time, in seconds, and anything
                    // over 90 is flagged. Example: created 1000 and posted 1125 give a lag of 125
                    // and "★전달 지연 125초★".
                    if (lag > 90) Text("★전달 지연 ${lag.toInt()}초★", color = fgColor("red"), fontSize = 11.sp)
                } ?: run {
                    // Reached only when postedTs is null. An unconfirmed event more than 90 s
                    // older than the server clock is flagged as not posted. A serverNow of 0 means
                    // the server time is unknown, and the check is skipped.
                    if (ev.confirmedTs == null && serverNow > 0 && serverNow - ev.createdTs > 90)
                        Text("★폰에 게시되지 않음★", color = warnColor(), fontSize = 11.sp)
                }
            }
            // Only unconfirmed events get the confirm button, and its handler receives this
            // event's id.
            if (ev.confirmedTs == null) OutlinedButton(onClick = { onConfirm(ev.id) }) { Text("확인함") }
            else Text("확인함", color = subColor(), fontSize = 11.sp)
        }
        // 상세 접기/펼치기
        OutlinedButton(onClick = { open = !open }, modifier = Modifier.fillMaxWidth()) {
            Text(if (open) "상세 숨기기" else "상세 보기", fontSize = 11.sp)
        }
        if (open) {
            // DAY_TARGET events show the reached value and the target. Other kinds show only the
            // threshold and the trading day.
            val basisTxt = if (ev.kind == "DAY_TARGET")
                "달성값 ${"%.2f".format(ev.value)}% · 목표 ${ev.threshold}% · 거래일 ${ev.tradingDay}"
            else "기준 ${ev.threshold} · 거래일 ${ev.tradingDay}"
            Text(basisTxt, color = subColor(), fontSize = 11.sp)
            Text(Alerts.stageText(ev), color = subColor(), fontSize = 10.sp)
        }
    }
}


// Reloads the alert history for the current tab and updates counters, items and the status message.
suspend fun alertHistoryLoad(
    context: Context,
    tab: MutableState<String>,
    serverNow: MutableState<Double>,
    unackCount: MutableState<Int?>,
    ackCount: MutableState<Int?>,
    items: MutableState<List<AlertEvent>>,
    msg: MutableState<String>,
) {
    // Asks for up to 100 events filtered by the current tab value.
    val (statusCode, data) = withContext(Dispatchers.IO) {
        com.garvezo.phone.Api.alertEventsFiltered(context, tab.value, 100)
    }
    if (statusCode == 200 && data != null) {
        // server_now_ts is kept for EventRow's age checks. It is 0 when missing, which turns those
        // checks off.
        serverNow.value = data.optDouble("server_now_ts", 0.0)
        unackCount.value = data.optInt("unack_count", 0)
        ackCount.value = data.optInt("ack_count", 0)
        val arr = data.optJSONArray("events")
        val parsed = mutableListOf<com.garvezo.phone.AlertEvent>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // A null entry is parsed as an empty object. Events that Alerts.parse rejects are
                // skipped, so the list can be shorter than the array.
                val event = com.garvezo.phone.Alerts.parse(arr.optJSONObject(i) ?: JSONObject())
                if (event != null) parsed.add(event)
            }
        }
        // The list is replaced as a whole and the message cleared. On failure the old list stays
        // and only the message changes.
        items.value = parsed
        msg.value = ""
    } else {
        msg.value = if (statusCode == -1) "맥에 연결할 수 없습니다" else "불러오기 실패 HTTP $statusCode"
    }
}

private fun confirmOne(
    scopeUi: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    ctx: Context,
    tab: MutableState<String>,
    serverNow: MutableState<Double>,
    unackCount: MutableState<Int?>,
    ackCount: MutableState<Int?>,
    items: MutableState<List<AlertEvent>>,
    msg: MutableState<String>,
    id: String,
) {
    // busy is shared with confirmAll and the refresh button, so only one of these actions runs at
    // a time. A tap while busy is ignored.
    if (busy.value) return
    busy.value = true
    err.value = null
    scopeUi.launch {
        val (code, data) = withContext(Dispatchers.IO) { alertHistoryScreenConfirmOne(ctx, id) }
        // Success needs ok true and at least one confirmed event. Anything else is reported as a
        // failure with the body's error, the HTTP code or the no-connection text.
        if (code == 200 && data != null && data.optBoolean("ok") && data.optInt("confirmed", 0) > 0) {
            // After a success the whole list is reloaded, so the confirmed event leaves the unack
            // tab and the tab counts update.
            alertHistoryLoad(ctx, tab, serverNow, unackCount, ackCount, items, msg)
        } else {
            val reason = when {
                code == -1 -> "맥에 연결할 수 없습니다"
                data != null -> data.optString("error").takeIf { s -> s.isNotBlank() } ?: "HTTP $code"
                else -> "HTTP $code"
            }
            err.value = "★확인 처리 실패★ — $reason"
        }
        busy.value = false
    }
}

private fun confirmAll(
    scopeUi: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    ctx: Context,
    tab: MutableState<String>,
    serverNow: MutableState<Double>,
    unackCount: MutableState<Int?>,
    ackCount: MutableState<Int?>,
    items: MutableState<List<AlertEvent>>,
    msg: MutableState<String>,
    ids: List<String>,
) {
    // An empty id list does nothing and leaves busy unset.
    if (busy.value || ids.isEmpty()) return
    busy.value = true
    err.value = null
    scopeUi.launch {
        val (code, data) = withContext(Dispatchers.IO) { alertHistoryScreenConfirmAll(ctx, ids) }
        if (code == 200 && data != null && data.optBoolean("ok")) {
            val n = data.optInt("confirmed", 0)
            // A count that differs from the number sent is reported as partial; for example, 7 of
            // 9 gives "일부만 확인됨 (7/9)". The list is reloaded after any ok response.
            err.value = if (n != ids.size) "일부만 확인됨 ($n/${ids.size})" else null
            alertHistoryLoad(ctx, tab, serverNow, unackCount, ackCount, items, msg)
        } else {
            val reason = when {
                code == -1 -> "맥에 연결할 수 없습니다"
                data != null -> data.optString("error").takeIf { s -> s.isNotBlank() } ?: "HTTP $code"
                else -> "HTTP $code"
            }
            err.value = "★확인 처리 실패★ — $reason"
        }
        busy.value = false
    }
}


// Starts loading the alert history in the UI scope.
private fun launchAlertHistory(scope: CoroutineScope, ctx: Context,
    tabState: MutableState<String>, serverNowState: MutableState<Double>, unackCountState: MutableState<Int?>,
    ackCountState: MutableState<Int?>, itemsState: MutableState<List<AlertEvent>>, msgState: MutableState<String>) {
    // Unlike confirmOne and confirmAll, this launch neither checks nor sets busy. The refresh
    // button is disabled while busy instead.
    scope.launch { alertHistoryLoad(ctx, tabState, serverNowState, unackCountState, ackCountState, itemsState, msgState) }
}


/**
 * Home screen: the live account snapshot, header status from three RESUMED-only watchers,
 * navigation buttons, and a collapsible settings section. The live state refreshes itself while
 * resumed. The watchers write unackN, es with headerExitMode, and ts, which the header and buttons
 * read.
 */
@Composable
fun StatusScreen() {
    // refresh is passed to ServerCard and PairCard, so a changed address or pairing triggers an
    // immediate fetch.
    val (load, refresh) = rememberLiveState()

    // 설정 섹션 접기 + 화면 항상 켜기
    var showSettings by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val view = LocalView.current
    // 저장된 값으로 시드
    var keepOn by remember { mutableStateOf(Prefs.keepScreenOn(ctx)) }
    // Keyed on keepOn. When it changes, the old effect's onDispose clears the flag and the new
    // effect sets the new value. Leaving the screen always clears it.
    DisposableEffect(keepOn) {
        view.keepScreenOn = keepOn
        onDispose { view.keepScreenOn = false }
    }

    // 미확인 알림 수 — 화면이 RESUMED 인 동안만 갱신
    val unackN = remember { mutableStateOf<Int?>(null) }
    val owner = LocalLifecycleOwner.current
    // Each watcher runs in its own effect and stops below RESUMED. watchUnackedAlerts writes only
    // unackN.
    LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            watchUnackedAlerts(ctx, unackN)
        }
    }

    // 진입 거래 상태 — 화면이 RESUMED 인 동안만 갱신
    val es = remember { mutableStateOf<EntryStat?>(null) }
    // watchEntries 가 es 와 함께 채운다.
    val headerExitMode = remember { mutableStateOf<ExitMode?>(null) }
    // 홈 [진입 거래] 버튼 → EntryDetailDialog 토글
    val esShow = remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            watchEntries(ctx, es, headerExitMode)
        }
    }

    // 터널 연결 상태 — 화면이 RESUMED 인 동안만 갱신
    val watchTsOwner = LocalLifecycleOwner.current
    // null = 아직 결과 없음
    val ts = remember { mutableStateOf<TsConn.State?>(null) }
    // watchTsOwner reads the same LocalLifecycleOwner as owner. Until the first result arrives,
    // ts stays null, which TsConnLine receives as "no result yet".
    LaunchedEffect(watchTsOwner) {
        watchTsOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            watchTs(ctx, ts)
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // 머리 카드: 로고 + [진입 거래] 버튼 + exit mode 안내
        Card { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { BoxWithConstraints(Modifier.weight(1f)) { val logoSize = minOf(maxWidth, maxHeight); Image(painterResource(R.mipmap.ic_launcher), contentDescription = null, modifier = Modifier.size(logoSize)) }; Spacer(Modifier.width(8.dp)); Column(Modifier.widthIn(max = 180.dp), horizontalAlignment = Alignment.End) { TextButton(onClick = { esShow.value = true }) { EntryButtonLabel(es) }; Text(headerExitModeText(headerExitMode.value), fontSize = 18.sp, color = subColor(), fontWeight = FontWeight.Bold, textAlign = TextAlign.End) } } }

        // [진입 거래] 상세 다이얼로그
        if (esShow.value) { EntryDetailDialog(es.value) { esShow.value = false } }

        // 터널 연결 상태 1줄
        TsConnLine(ts.value)

        Spacer(Modifier.height(12.dp))
        // null means the first fetch has not finished. Fail shows its message and stamp. Ok draws
        // the full snapshot, where every value is an Item whose txt and fg come from the snapshot.
        when (val l = load) {
            null -> Text("조회 중…", fontSize = 18.sp, color = subColor())
            is Load.Fail -> Card {
                Text("조회 실패", fontSize = 26.sp, color = warnColor(), fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp)); Text("상태 확인 불가 — ${l.message}", fontSize = 14.sp, color = subColor())
                Spacer(Modifier.height(4.dp)); Text(Spec.stamp(l), fontSize = 13.sp, color = subColor())
            }
            is Load.Ok -> {
                val snap = l.snap

                // 1. BTC 가격 + 등락률
                Card {
                    KvRow("BTC", snap.item("btc_price"), true)
                    BtcRateRow(snap.item("btc_yest"), snap.item("btc_today"))
                }
                Spacer(Modifier.height(10.dp))

                // 2. 수익금 + 수익률
                Card {
                    Text("당일 수익금  /  당일 수익률", fontSize = 13.sp, color = subColor())
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(snap.item("day_pnl").txt, fontSize = 40.sp, color = fgColor(snap.item("day_pnl").fg), fontWeight = FontWeight.ExtraBold, maxLines = 1)
                        Text(snap.item("day_roi").txt, fontSize = 40.sp, color = fgColor(snap.item("day_roi").fg), fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    }
                    Spacer(Modifier.height(6.dp))

                    KvRow2("보유 수익 / 보유 수익률", snap.item("hold_pnl"), snap.item("hold_roi"))
                    KvRow2("보유 최고 수익금/수익률", snap.item("hold_peak_pnl"), snap.item("hold_peak_roi"))
                    KvRow2("보유 최저 수익금/수익률", snap.item("hold_trough_pnl"), snap.item("hold_trough_roi"))
                    Spacer(Modifier.height(4.dp))
                    // 진입 방향별 오픈 포지션 라인
                    DirLine(snap.item("long_line"))
                    DirLine(snap.item("short_line"))
                    Spacer(Modifier.height(6.dp))
                    // 당일최고/최저 수익금·수익률
                    DayHiLoRow(
                        snap.item("dhl_peak_pnl"), snap.item("dhl_peak_roi"),
                        snap.item("dhl_trough_pnl"), snap.item("dhl_trough_roi"),
                    )
                    KvRow2("전일 수익금 / 수익률", snap.item("prev_pnl"), snap.item("prev_roi"))
                    // The month span text is trimmed and placed straight into the label, so an
                    // empty span leaves just "당월".
                    val mSpan = snap.item("month_span").txt.trim()
                    KvRow2("당월$mSpan 수익금 / 수익률", snap.item("month_pnl"), snap.item("month_roi"))
                    KvRow2("총수익금 / 총수익률", snap.item("total_pnl"), snap.item("total_roi"))
                    // 총자산(USDT)
                    KvRow("총자산 USDT", snap.item("equity"))
                }
                Spacer(Modifier.height(10.dp))
                Card {
                    Text(Spec.stamp(l), fontSize = 14.sp, color = subColor())
                    // Spec.warn gives null when there is nothing to warn about, and then nothing
                    // extra is drawn.
                    Spec.warn(l)?.let { Spacer(Modifier.height(4.dp)); Text(it, fontSize = 14.sp, color = warnColor(), fontWeight = FontWeight.Bold) }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // 자산 이력 | 일괄 청산 — 좌우 반반 한 줄
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Button({ ctx.startActivity(Intent(ctx, AssetHistoryActivity::class.java)) }, Modifier.weight(1f)) { Text("자산 이력") }
            Spacer(Modifier.width(8.dp))
            // 일괄 청산 — 열린 포지션 수를 라벨에 표시
            Button(
                onClick = { ctx.startActivity(Intent(ctx, CloseAllActivity::class.java)) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSystemInDarkTheme()) Color(0xFFC62828) else Color(0xFFD32F2F),
                    contentColor = Color.White,
                ),
            ) {
                // The open position count comes from the latest Ok snapshot. A missing or failed
                // load shows the plain label.
                val n = (load as? Load.Ok)?.snap?.positionsOpen ?: 0
                Text(if (n > 0) "일괄 청산 ($n)" else "일괄 청산", fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctx.startActivity(Intent(ctx, IntentActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("❓  결말을 모르는 청산 요청", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctx.startActivity(Intent(ctx, ChartActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("📈  차트와 백테스팅", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctx.startActivity(Intent(ctx, StrategyActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("📊  트레인법 투자전략", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctx.startActivity(Intent(ctx, EntryActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("🚪  진입 전략", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctx.startActivity(Intent(ctx, AlertsActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("🔔  알림 설정", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        // 알림 이력 — 미확인 건수를 라벨에 표시
        OutlinedButton({ ctx.startActivity(Intent(ctx, AlertHistoryActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("알림 이력" + (unackN.value?.let { "  ·  미확인 ${it}건" } ?: ""), fontSize = 15.sp) }

        // 설정 접기 토글 (화면 항상 켜기 + 서버/페어링/푸시 토큰)
        Spacer(Modifier.height(10.dp))
        OutlinedButton({ showSettings = !showSettings }, Modifier.fillMaxWidth()) {
            Text(if (showSettings) "설정 숨기기  ▲" else "설정  ▼", fontSize = 15.sp)
        }
        if (showSettings) {
            Spacer(Modifier.height(10.dp))
            // 변경 값은 화면 상태와 Prefs 에 함께 반영
            KeepScreenOnCard(keepOn) { checked ->
                keepOn = checked
                // Writing keepOn restarts the DisposableEffect above, which applies the value to
                // the view. Prefs keeps it for the next launch.
                Prefs.setKeepScreenOn(ctx, checked)
            }

            Spacer(Modifier.height(10.dp))
            // Both cards call refresh after a successful change, so the home data is refetched
            // with the new address or pairing.
            ServerCard(refresh)

            Spacer(Modifier.height(10.dp))
            PairCard(refresh)

            Spacer(Modifier.height(10.dp))
            PushTokenCard()
        }

        Spacer(Modifier.height(10.dp))
        Text(
            "이 화면이 열려 있는 동안 1초마다 자동 조회합니다. 홈 화면 위젯은 OS 가 정한 시점에만 갱신되므로(최소 15분) 위젯 숫자는 이 화면보다 오래된 값일 수 있습니다.",
            fontSize = 12.sp, color = subColor()
        )
    }
}


@Composable
private fun ServerCard(onSaved: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded once from Prefs.base. After a reset it is read again, so it shows whatever Prefs.base
    // returns with no stored address.
    var text by remember { mutableStateOf(Prefs.base(ctx)) }
    var msg by remember { mutableStateOf<String?>(null) }
    Card {
        Text("맥미니 서버 주소", color = fgColor("black"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Any edit clears the last message, so an old saved or error note never sits under changed
        // text.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it; msg = null },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = fgColor("black"), fontSize = 16.sp),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = fgColor("black"),
                unfocusedTextColor = fgColor("black"),
                cursorColor = fgColor("black"),
                focusedBorderColor = subColor(),
                unfocusedBorderColor = subColor(),
            ),
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Prefs.saveBase returns the normalized address, or null when it is not valid
            Button(onClick = {
                val saved = Prefs.saveBase(ctx, text)
                if (saved == null) { msg = "주소 형식이 올바르지 않습니다" }
                else { text = saved; msg = "저장됨 — $saved"; onSaved() }
            }, modifier = Modifier.weight(1f)) { Text("저장") }
            Spacer(Modifier.width(8.dp))
            // Reset also calls onSaved, so the next fetch uses the restored address.
            OutlinedButton(onClick = {
                Prefs.clearBase(ctx); text = Prefs.base(ctx); msg = "기본값으로 되돌림"; onSaved()
            }) { Text("초기화") }
        }
        msg?.let { Spacer(Modifier.height(6.dp)); Text(it, color = subColor(), fontSize = 13.sp) }
        Spacer(Modifier.height(6.dp))
        Text(
            "Tailscale 의 맥미니 주소(100.x.y.z)를 넣으면 Wi-Fi 를 꺼도 LTE·5G 에서 조회됩니다. 포트를 생략하면 :8777 이 붙습니다.",
            color = subColor(), fontSize = 12.sp,
        )
    }
}


    // Shows the device pairing state, a code field and the pair or unpair button.
    @Composable
    private fun PairCard(onPaired: () -> Unit) {
        // The paired flag is read from Api when the card is first composed. Afterwards only this
        // card and pairDevice change it.
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // The holder and delegate pairs let pairDevice write the same state the card reads.
        val pairedS = remember { mutableStateOf(Api.isPaired(ctx)) }; var paired by pairedS
        val codeS = remember { mutableStateOf("") }; var code by codeS
        val busyS = remember { mutableStateOf(false) }; var busy by busyS
        val msgS = remember { mutableStateOf<String?>(null) }; var msg by msgS
        Card {
            Text("기기 연결", color = fgColor("black"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                if (paired) "연결됨 — 조회에 서명이 붙습니다" else "연결 안 됨 — 실제 데이터는 조회할 수 없습니다",
                color = if (paired) fgColor("red") else warnColor(),
                fontSize = 13.sp,
            )
            if (!paired) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase(); msg = null },
                    singleLine = true,
                    label = { Text("페어링 코드", color = subColor(), fontSize = 14.sp) },
                    textStyle = TextStyle(color = fgColor("black"), fontSize = 16.sp),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = fgColor("black"),
                        unfocusedTextColor = fgColor("black"),
                        cursorColor = fgColor("black"),
                        focusedBorderColor = subColor(),
                        unfocusedBorderColor = subColor(),
                        focusedLabelColor = subColor(),
                        unfocusedLabelColor = subColor(),
                    ),
                )
                Spacer(Modifier.height(8.dp))
                // A blank code or a running attempt ignores the tap. busy is set before the
                // launch, and the label shows progress. pairDevice gets the holders and onPaired
                // and finishes the attempt.
                Button(
                    onClick = {
                        if (!busy && code.isNotBlank()) {
                            busy = true; msg = null
                            scope.launch {
                                pairDevice(ctx, codeS, busyS, pairedS, msgS, onPaired)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (busy) "연결 중…" else "연결") }
            } else {
                Spacer(Modifier.height(8.dp))
                // Unpairing happens locally and at once: Api.clearPairing, then the flag and the
                // message, then onPaired so the live state reloads.
                OutlinedButton(
                    onClick = { Api.clearPairing(ctx); paired = false; msg = "연결을 해제했습니다"; onPaired() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("연결 해제") }
            }
            msg?.let { Spacer(Modifier.height(6.dp)); Text(it, color = subColor(), fontSize = 13.sp) }
        }
    }



/**
 * Asks the server for close targets. It moves step to READY with targets, token and flags, or to
 * BLOCKED with a message. step is set to LOADING first, so the loading card shows for the whole
 * request.
 */
suspend fun loadPreview(
    step: MutableState<CloseStep>,
    msg: MutableState<String>,
    ctx: Context,
    targets: MutableState<List<JSONObject>>,
    token: MutableState<String>,
    sideClose: MutableState<Boolean>,
    scopeTxt: MutableState<String>,
    dataKst: MutableState<String>,
    cmdId: MutableState<String>
) {
    step.value = CloseStep.LOADING
    msg.value = ""
    val (code, o) = withContext(Dispatchers.IO) { Api.previewClose(ctx) }
    if (code == 200 && o != null) {
        val arr = o.optJSONArray("targets")
        // When targets is missing the length is 0, so the arr!! inside the builder never runs. A
        // missing field gives an empty list and disabled buttons.
        targets.value = List(arr?.length() ?: 0) { arr!!.getJSONObject(it) }
        // Missing fields default to blank or false. A response without side_close therefore offers
        // only the all button.
        token.value = o.optString("token", "")
        sideClose.value = o.optBoolean("side_close", false)
        scopeTxt.value = o.optString("scope", "")
        dataKst.value = o.optString("data_kst", "")
        step.value = CloseStep.READY
    } else {
        // optString은 키가 없으면 ""를 돌려주므로 빈 값도 HTTP 코드로 대체
        val err = o?.optString("error")?.takeIf { it.isNotEmpty() } ?: "HTTP $code"
        // Known error codes get explanations. An unknown code is shown after the generic failure
        // text, and a response without a body shows the HTTP code.
        msg.value = when (err) {
            "unresolved_open" -> "이전 명령이 ★미확정★ 입니다 (${o?.optString("cmd_id") ?: ""})\n" +
                "포지션을 직접 확인한 뒤 아래에서 해제해야 새 청산을 보낼 수 있습니다."
            "stale" -> "봇 데이터가 최신이 아닙니다 — 상태를 알 수 없는 동안에는 청산하지 않습니다."
            "unauthorized" -> "기기 인증이 필요합니다 (설정 → 기기 연결)"
            else -> "대상 확인 실패 — $err"
        }
        // cmd_id is kept only when the error response carries one. A blank id hides the recovery
        // buttons on the blocked card.
        cmdId.value = o?.optString("cmd_id") ?: ""
        step.value = CloseStep.BLOCKED
    }
}

/**
 * Follows cmdId until a final state. It makes up to 40 rounds with 1.5 s pauses, about 60 s plus
 * request time, and writes state and detail each round.
 */
suspend fun poll(
    step: MutableState<CloseStep>,
    ctx: Context,
    cmdId: MutableState<String>,
    state: MutableState<String>,
    detail: MutableState<List<String>>
) {
    step.value = CloseStep.RUNNING
    repeat(40) {                         // ~60초
        val (code, o) = withContext(Dispatchers.IO) { Api.closeStatus(ctx, cmdId.value) }
        if (code == 200 && o != null) {
            state.value = o.optString("state", "")
            val arr = o.optJSONArray("detail")
            // Each detail entry becomes one line; for example
            // {"symbol":"X","side":"LONG","result":"FILLED"} gives "X LONG → FILLED". A missing
            // array gives no lines.
            detail.value = List(arr?.length() ?: 0) {
                val d = arr!!.getJSONObject(it)
                "${d.optString("symbol")} ${d.optString("side")} → ${d.optString("result")}"
            }
            // Only these five states end polling early. Any other state, a non-200 or a missing
            // body goes on to the next round.
            if (state.value in setOf("DONE", "PARTIAL", "TARGET_CHANGED", "UNRESOLVED", "REJECTED")) {
                step.value = CloseStep.FINISHED
                return
            }
        }
        // 실패가 나면 강제로 끝내지 않고 폴링 계속
        delay(1500)
    }
    // After 40 rounds without a final state, the screen shows FINISHED with TIMEOUT. This function
    // does not touch the saved pending id.
    state.value = "TIMEOUT"
    step.value = CloseStep.FINISHED
}


// Alerts screen: exit-mode selection, auto-exit trail settings, alert settings and diagnostics.
@Composable
fun AlertsScreen() {
    val ctx = LocalContext.current
    // Last alert state body. The diagnostics row reads push_configured from it.
    val stState = remember { mutableStateOf<JSONObject?>(null) }
    // Starts with the loading text, so the diagnostics row reads as a problem until the first load
    // clears the message.
    val msgState = remember { mutableStateOf("불러오는 중…") }
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val lvSum = remember { mutableStateOf("") }
    val recSum = remember { mutableStateOf("") }
    val sndSum = remember { mutableStateOf("") }
    val exitModeSavedState = remember { mutableStateOf("") }
    val exitModeAppliedState = remember { mutableStateOf("") }
    val exitModePendingState = remember { mutableStateOf(false) }
    val exitModeBusyState = remember { mutableStateOf("") }
    val exitModeStageState = remember { mutableStateOf("") }
    val exitModeWaitState = remember { mutableStateOf<Boolean?>(null) }
    // Shared by the three mode buttons. alertsScreenSaveExitMode sets it and alertsScreenJob
    // clears it.
    val busyState = remember { mutableStateOf(false) }
    val exitModeMsgState = remember { mutableStateOf<String?>(null) }
    val exitModeHelpOpenState = remember { mutableStateOf(false) }
    val unackNState = remember { mutableStateOf<Int?>(null) }
    val dayTgtPctState = remember { mutableStateOf("") }
    val dayDropPState = remember { mutableStateOf("") }
    val dayTrailPhaseState = remember { mutableStateOf("") }
    val dayTrailSyncedState = remember { mutableStateOf<Boolean?>(null) }
    val holdRepeatState = remember { mutableStateOf<Boolean?>(null) }
    val holdTgtPctState = remember { mutableStateOf("") }
    val holdTrailDropPState = remember { mutableStateOf("") }
    val holdReasonState = remember { mutableStateOf("") }
    val holdPendingAckState = remember { mutableStateOf(false) }
    // Reload the status every time the screen is resumed
    LaunchedEffect(owner) {
        // Each resume restarts the refresh from scratch, and a pause cancels it.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Alert, DPG and hold state plus the unacknowledged count, now and every 10 s.
            alertsScreenRefresh(
                ctx, stState, msgState, lvSum, recSum, sndSum,
                exitModeSavedState, exitModeAppliedState, exitModePendingState, exitModeBusyState,
                exitModeStageState, exitModeWaitState, dayTgtPctState, dayDropPState, dayTrailPhaseState,
                dayTrailSyncedState, holdRepeatState, holdTgtPctState, holdTrailDropPState, holdReasonState,
                holdPendingAckState, unackNState
            )
        }
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text("알림 · 자동 청산", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("판정은 맥미니가 합니다. 바이낸스를 추가로 조회하지 않습니다.", color = subColor(), fontSize = 11.sp)
        // Alerts.soundIssue returns a text when local sound settings need attention, or null. It
        // is checked on every recomposition.
        val si = Alerts.soundIssue(ctx)
        if (si != null) {
            Spacer(Modifier.height(8.dp))
            Text("★" + si + "★", color = fgColor("red"), fontSize = 13.sp)
            Text("[연결·진단] 에서 권한·소리 설정을 열 수 있습니다.", color = subColor(), fontSize = 11.sp)
        }
        if (msgState.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(msgState.value, color = fgColor("red"), fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text("청산 운용 모드", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("★누르면 그 즉시 저장됩니다★ (목표·폭·켜고 끄기는 건드리지 않습니다)", color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // busyState drops taps while a save is in flight, and finally always releases it. After
        // the save every state is reloaded.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) { listOf("DAY" to "당일 목표", "HOLD" to "보유 반복", "DAYHOLD" to "당일 → 보유 반복").forEach { (mv, mt) -> ExitModeBtn(mt, exitModeSavedState.value == mv, Modifier.fillMaxWidth()) { alertsScreenSaveExitMode(scope, busyState, exitModeMsgState, mt, ctx, mv, stState, msgState, lvSum, recSum, sndSum, exitModeSavedState, exitModeAppliedState, exitModePendingState, exitModeBusyState, exitModeStageState, exitModeWaitState, dayTgtPctState, dayDropPState, dayTrailPhaseState, dayTrailSyncedState, holdRepeatState, holdTgtPctState, holdTrailDropPState, holdReasonState, holdPendingAckState, unackNState) } } }
        // Short copies of the saved, applied and wait values for the long status line below.
        val _ms = exitModeSavedState.value; val _ma = exitModeAppliedState.value; val _mw = exitModeWaitState.value
        // Built from least to most known: no saved mode, then no applied mode, then the full line
        // with stage and wait for DAYHOLD and a pending or busy suffix. Example: saved DAY,
        // applied HOLD, not pending, busy "hold_trail_armed" gives "선택 모드 : 당일 목표 · 적용 모드 : 보유 반복
        // · 진행 중 : 보유 트레일 감시 중".
        val proof = if (_ms.isBlank()) "저장 모드 : 확인 중 — ★표시를 덮어쓰지 않습니다★" else if (_ma.isBlank()) "선택 모드 : " + exitModeName(_ms) + " · 적용 모드 : 확인 중 (봇 보고 없음)" else "선택 모드 : " + exitModeName(_ms) + " · 적용 모드 : " + exitModeName(_ma) + (if (_ma == "DAYHOLD") " · 현재 단계 : " + (if (exitModeStageState.value.isBlank()) "확인 중" else exitModeName(exitModeStageState.value)) + (if (_mw == true) " · ★인계 대기★ (보유 감시 준비 전 — 자동 진입 보류)" else "") else "") + (if (exitModePendingState.value) " · ★전환 대기★ — 진행 중인 트레일이 끝나면 바뀝니다" + (if (exitModeBusyState.value.isNotBlank()) " (" + exitModeBusyName(exitModeBusyState.value) + ")" else "") else (if (exitModeBusyState.value.isNotBlank()) " · 진행 중 : " + exitModeBusyName(exitModeBusyState.value) else ""))
        // The line turns to the warning colour while a switch is pending or a DAYHOLD handover is
        // waiting.
        Text(proof, color = if (exitModePendingState.value || _mw == true) warnColor() else subColor(), fontSize = 11.sp)
        // The save message is coloured by its prefix. The success text from alertsScreenJob starts
        // with "청산 모드 저장됨", and every other message is red.
        if (exitModeMsgState.value != null) Text(exitModeMsgState.value!!, color = fgColor(if ((exitModeMsgState.value ?: "").startsWith("청산 모드 저장됨")) "blue" else "red"), fontSize = 12.sp)
        // The one-line description follows the saved mode. An unknown or blank mode gives an empty
        // line.
        Text((when(_ms){"DAY"->"당일 수익률이 목표에 닿으면 트레일 청산합니다."; "HOLD"->"첫 보유부터 보유 수익률을 감시해 반복 청산합니다."; "DAYHOLD"->"오전 9시부터 당일 목표로 관리하고, 그날 전량 청산이 완료되고 보유 감시가 준비된 뒤에만 보유 반복으로 넘어갑니다."; else->""}), color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(if (exitModeHelpOpenState.value) "모드 설명 숨기기  ▲" else "모드 설명 보기  ▼", modifier = Modifier.clickable { exitModeHelpOpenState.value = !exitModeHelpOpenState.value }, color = fgColor("blue"), fontSize = 13.sp)
        if (exitModeHelpOpenState.value) { Spacer(Modifier.height(4.dp)); Text("· 당일 목표 : 당일 수익률이 목표에 닿으면 트레일 청산 (현행)\n· 보유 반복 : 첫 보유부터 보유 수익률을 감시해 반복 청산 · 당일 목표 달성에 따른 진입 차단만 제외되고 ★다른 제한·손실 보호는 유지★\n· 당일 → 보유 반복 : 오전 9시부터는 ★당일 목표★ 로 관리하고, 그날 목표 트레일 ★전량 청산이 실제로 완료★ 되고 ★보유 감시가 준비된 뒤에만★ ★보유 반복★ 으로 넘어갑니다 (목표 도달·청산 접수·부분 체결만으로는 넘어가지 않습니다). 그 뒤에는 다음 날 9시까지 진입과 보유수익 트레일 청산을 반복하고, 익일 9시에는 다시 당일 목표 단계로 돌아갑니다 — ★9시라는 이유로 보유분을 청산하지 않으며, 진행 중인 감시는 끝까지 이어갑니다★. 제외되는 것은 당일 목표 달성에 따른 진입 차단 하나뿐이며 ★증거금 한도·포지션 수·사용자 중지·손실 보호는 그대로★ 입니다.\n· 전량 청산이 끝나고 보유 감시가 준비되는 ★짧은 사이★ 에는 자동 신규·증액을 잠시 보류합니다. 그때 새로 진입하면 보유 감시가 시작되지 못하기 때문입니다. '목표 달성 후 자동 진입 허용' 을 켜 두었어도 이 구간만 보류되며, ★준비가 끝나면 자동으로 풀립니다★ (설정값은 바뀌지 않습니다).", color = subColor(), fontSize = 11.sp) }
        Spacer(Modifier.height(20.dp))
        Text("─".repeat(25), color = subColor(), fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Text("자동 청산", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("★실제 주문이 발생하는 구역★ 입니다.", color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // Example: target "1.5", drop "0.3", a blank phase and synced true give "목표 1.5% · 하락 폭
        // 0.3%p". A false synced value adds the waiting note.
        val dayVs = (if (dayTgtPctState.value.isBlank()) "목표 미설정" else "목표 ${dayTgtPctState.value}%") + (if (dayDropPState.value.isBlank()) " · 하락 폭 미설정" else " · 하락 폭 ${dayDropPState.value}%p") + (if (dayTrailPhaseState.value.isNotBlank()) " · ${dayTrailPhaseState.value}" else "") + (if (dayTrailSyncedState.value == false) "  ★봇 반영 대기★" else "")
        // The day row warns when the bot has not taken up the settings or when the target or drop
        // is blank.
        val dayBad = dayTrailSyncedState.value == false || dayTgtPctState.value.isBlank() || dayDropPState.value.isBlank()
        MenuRow("당일 목표 트레일 설정", dayVs, dayBad) { ctx.startActivity(Intent(ctx, DayTargetActivity::class.java)) }
        val holdVs = (when (holdRepeatState.value) { null -> "확인 중"; true -> "사용 중" ; false -> "사용 안 함" }) + (if (holdTgtPctState.value.isNotBlank()) " · 목표 ${holdTgtPctState.value}%" else "") + (if (holdTrailDropPState.value.isNotBlank()) " · 하락 폭 ${holdTrailDropPState.value}%p" else "") + (if (holdPendingAckState.value) "  ★확인 필요★" else "")
        // The hold row warns when an acknowledgement is needed, or when hold repeat is on but the
        // target or drop is blank. An unknown on state counts as off here.
        MenuRow("보유수익 트레일 설정", holdVs, holdPendingAckState.value || ((holdRepeatState.value ?: false) && (holdTgtPctState.value.isBlank() || holdTrailDropPState.value.isBlank()))) { ctx.startActivity(Intent(ctx, HoldTrailActivity::class.java)) }
        Spacer(Modifier.height(20.dp))
        Text("─".repeat(25), color = subColor(), fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Text("알림", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("알리기만 하며 ★주문하지 않습니다★.", color = subColor(), fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // The three summaries come from alertsScreenLoad. Blank ones are left out, and when all
        // are blank the row shows "확인 중".
        val soundVs = listOf(lvSum.value, recSum.value, sndSum.value).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "확인 중" }
        MenuRow("수익률 알림 설정", soundVs, false) { ctx.startActivity(Intent(ctx, RoiAlertActivity::class.java)) }
        val histVs = unackNState.value?.let { "미확인 ${it}건" } ?: "확인 중"
        // The history row turns to the warning colour only when the unacknowledged count is known
        // and above zero.
        MenuRow("알림 이력", histVs, (unackNState.value ?: 0) > 0) { ctx.startActivity(Intent(ctx, AlertHistoryActivity::class.java)) }
        Spacer(Modifier.height(20.dp))
        Text("─".repeat(25), color = subColor(), fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        // The connection half depends on msgState being blank. The push half needs push_configured
        // to be true, so a missing state body shows as not configured.
        val diagVs = (if (msgState.value.isBlank()) "맥 연결 정상" else "★맥 확인 불가★") + " · " + (if (stState.value?.optBoolean("push_configured") == true) "푸시 준비됨" else "★푸시 미구성★")
        MenuRow("연결 · 진단", diagVs, msgState.value.isNotBlank() || stState.value?.optBoolean("push_configured") != true) { ctx.startActivity(Intent(ctx, DiagActivity::class.java)) }
        Spacer(Modifier.height(24.dp))
    }
}


/**
 * Alert history with unack and ack tabs. markEventId, when given, highlights the matching event.
 * The list loads on resume and on each tab change, and the confirm actions share busyState so only
 * one runs at a time.
 */
@Composable
fun AlertHistoryScreen(markEventId: String?) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current

    // The tab string is sent to the server as the filter. It starts at unack.
    val tabState = remember { mutableStateOf("unack") }
    // tab is read into a local so the effect key and the branches below use the same value within
    // one composition.
    val tab = tabState.value
    val itemsState = remember { mutableStateOf<List<AlertEvent>>(emptyList()) }
    val serverNowState = remember { mutableStateOf(0.0) }
    val unackCountState = remember { mutableStateOf<Int?>(null) }
    val ackCountState = remember { mutableStateOf<Int?>(null) }
    val msgState = remember { mutableStateOf("불러오는 중…") }
    val errState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val scopeUi = rememberCoroutineScope()

    // Reload the list whenever the screen is resumed or the tab changes.
    LaunchedEffect(owner, tab) {
        // Keyed on the tab as well, so switching tabs cancels the running refresh and starts one
        // for the new tab.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            alertHistoryScreenRefresh(
                ctx,
                tabState,
                serverNowState,
                unackCountState,
                ackCountState,
                itemsState,
                msgState
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(12.dp)
    ) {
        Text("알림 이력", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            "확인은 삭제가 아닙니다 — 기록은 남고, 확인한 알림은 다시 울리지 않습니다.",
            color = subColor(),
            fontSize = 11.sp
        )
        // Both null and blank ids skip the notice, matching the highlight check, which never
        // matches a blank id in practice.
        if (markEventId != null && markEventId.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "알림을 눌러 들어왔습니다 — 그 사건에 ★표시★ 해 두었습니다. [확인] 을 눌러야 미확인 목록에서 사라집니다.",
                color = warnColor(),
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(10.dp))

        val unTxt = "미확인" + (unackCountState.value?.let { " ($it)" } ?: "")
        val akTxt = "확인함" + (ackCountState.value?.let { " ($it)" } ?: "")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (tab == "unack") {
                Button(
                    onClick = { tabState.value = "unack" },
                    modifier = Modifier.weight(1f)
                ) { Text(unTxt, fontSize = 14.sp, maxLines = 1) }
            } else {
                OutlinedButton(
                    onClick = { tabState.value = "unack" },
                    modifier = Modifier.weight(1f)
                ) { Text(unTxt, fontSize = 14.sp, maxLines = 1) }
            }
            if (tab == "ack") {
                Button(
                    onClick = { tabState.value = "ack" },
                    modifier = Modifier.weight(1f)
                ) { Text(akTxt, fontSize = 14.sp, maxLines = 1) }
            } else {
                OutlinedButton(
                    onClick = { tabState.value = "ack" },
                    modifier = Modifier.weight(1f)
                ) { Text(akTxt, fontSize = 14.sp, maxLines = 1) }
            }
        }

        if (msgState.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(msgState.value, color = fgColor("red"), fontSize = 12.sp)
        }
        errState.value?.let { e ->
            Spacer(Modifier.height(6.dp))
            Text(e, color = fgColor("red"), fontSize = 12.sp)
        }

        // Confirm-all sends only the ids of the loaded items, at most the 100 one load returns.
        // The label shows that count.
        if (tab == "unack" && itemsState.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    confirmAll(
                        scopeUi = scopeUi,
                        busy = busyState,
                        err = errState,
                        ctx = ctx,
                        tab = tabState,
                        serverNow = serverNowState,
                        unackCount = unackCountState,
                        ackCount = ackCountState,
                        items = itemsState,
                        msg = msgState,
                        ids = itemsState.value.map { it.id }
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busyState.value
            ) {
                Text(
                    "모두 확인 (불러온 " + itemsState.value.size + "건)",
                    fontSize = 14.sp
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // The empty text appears only when there is no error message, so a failed load is
            // never shown as an empty history.
            if (itemsState.value.isEmpty() && msgState.value.isBlank()) {
                Text(
                    if (tab == "unack") "미확인 알림이 없습니다" else "확인한 이력이 없습니다",
                    color = subColor(),
                    fontSize = 13.sp
                )
            }
            for (ev in itemsState.value) {
                // highlight compares ids, so with a null markEventId no row is highlighted.
                EventRow(
                    ev = ev,
                    serverNow = serverNowState.value,
                    highlight = ev.id == markEventId,
                    onConfirm = { id ->
                        confirmOne(
                            scopeUi,
                            busyState,
                            errState,
                            ctx,
                            tabState,
                            serverNowState,
                            unackCountState,
                            ackCountState,
                            itemsState,
                            msgState,
                            id
                        )
                    }
                )
            }
            Spacer(Modifier.height(8.dp))
        }

        // The manual refresh reloads the current tab and is disabled while a confirm is running.
        OutlinedButton(
            onClick = {
                launchAlertHistory(
                    scope = scopeUi,
                    ctx = ctx,
                    tabState = tabState,
                    serverNowState = serverNowState,
                    unackCountState = unackCountState,
                    ackCountState = ackCountState,
                    itemsState = itemsState,
                    msgState = msgState
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyState.value
        ) {
            Text(
                if (busyState.value) "처리 중…" else "새로 고침",
                fontSize = 14.sp
            )
        }
    }
}

/** The app's Material theme, following the system dark setting like the colours above. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Uses the default Material dark or light scheme from the system setting. StatusBarIcons then
    // reads that scheme's surface to choose the bar icon contrast.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        StatusBarIcons()
        Surface(Modifier.fillMaxSize()) { content() }
    }
}

/**
 * Each of these three wraps one screen in AppTheme, so all share the colour scheme, the full-size
 * surface and the bar icon handling.
 */
@Composable
fun GarvezoApp() = AppTheme { StatusScreen() }

@Composable
fun ChartRenderUi() = AppTheme { ChartScreen() }

@Composable
fun CloseAllUi() = AppTheme { CloseAllScreen() }
