package com.garvezo.phone

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

@Composable
fun StatusScreen() {
    val (load, refresh) = rememberLiveState()

    // 설정 섹션 접기 + 화면 항상 켜기
    var showSettings by remember { mutableStateOf(false) }
    // The context and view are read once here, then reused by the effects and by every button's
    // click handler below.
    val ctxKs = LocalContext.current
    val viewKs = LocalView.current
    // 저장된 값으로 시드
    var keepOn by remember { mutableStateOf(Prefs.keepScreenOn(ctxKs)) }
    // Keyed on keepOn, so each toggle disposes the previous effect (which clears the flag) before
    // the new one applies the current value. The onDispose also clears the flag when the screen
    // leaves composition, so the view does not stay awake afterwards.
    DisposableEffect(keepOn) {
        viewKs.keepScreenOn = keepOn
        onDispose { viewKs.keepScreenOn = false }
    }

    // 미확인 알림 수 — 화면이 RESUMED 인 동안만 갱신
    val unackN = remember { mutableStateOf<Int?>(null) }
    val ownerKs = LocalLifecycleOwner.current
    LaunchedEffect(ownerKs) {
        // repeatOnLifecycle cancels watchUnackedAlerts whenever the lifecycle drops below RESUMED
        // and starts it again on each resume. Nothing is polled while the screen is paused or
        // stopped. The last count stays in unackN until the next result.
        ownerKs.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            watchUnackedAlerts(ctxKs, unackN)
        }
    }

    // 진입 거래 상태 — 화면이 RESUMED 인 동안만 갱신
    val es = remember { mutableStateOf<EntryStat?>(null) }
    // watchEntries 가 es 와 함께 채운다.
    val headerExitMode = remember { mutableStateOf<ExitMode?>(null) }
    // 홈 [진입 거래] 버튼 → EntryDetailDialog 토글
    val esShow = remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(ownerKs) {
        // Same pattern as the alert watcher. watchEntries fills both es and headerExitMode, so the
        // header button and the mode text refresh together.
        ownerKs.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            watchEntries(ctxKs, es, headerExitMode)
        }
    }

    // 터널 연결 상태 — 화면이 RESUMED 인 동안만 갱신
    val watchTsOwner = LocalLifecycleOwner.current
    // null = 아직 결과 없음
    val ts = remember { mutableStateOf<TsConn.State?>(null) }
    // watchTsOwner reads the same LocalLifecycleOwner as ownerKs. Until the first result arrives,
    // ts stays null, which TsConnLine receives as "no result yet".
    LaunchedEffect(watchTsOwner) {
        watchTsOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            watchTs(ctxKs, ts)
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
        if (esShow.value) { val s = es.value; EntryDetailDialog(s) { esShow.value = false } }

        // 터널 연결 상태 1줄
        (TsConnLine(ts.value))

        Spacer(Modifier.height(12.dp))
        // A null load means no lookup has finished yet. Fail shows the message and stamp with no
        // figures. Only Ok renders the snapshot cards.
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
                    // The trimmed month_span is placed directly after "당월". An empty span
                    // therefore gives the plain "당월 수익금 / 수익률" label.
                    val mSpan = snap.item("month_span").txt.trim()
                    KvRow2("당월$mSpan 수익금 / 수익률", snap.item("month_pnl"), snap.item("month_roi"))
                    KvRow2("총수익금 / 총수익률", snap.item("total_pnl"), snap.item("total_roi"))
                    // 총자산(USDT)
                    KvRow("총자산 USDT", snap.item("equity"))
                }
                Spacer(Modifier.height(10.dp))
                Card {
                    Text(Spec.stamp(l), fontSize = 14.sp, color = subColor())
                    // The warning line and its spacer are composed only when Spec.warn returns
                    // non-null.
                    Spec.warn(l)?.let { Spacer(Modifier.height(4.dp)); Text(it, fontSize = 14.sp, color = warnColor(), fontWeight = FontWeight.Bold) }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // 자산 이력 | 일괄 청산 — 좌우 반반 한 줄
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Button({ ctxKs.startActivity(Intent(ctxKs, AssetHistoryActivity::class.java)) }, Modifier.weight(1f)) { Text("자산 이력") }
            Spacer(Modifier.width(8.dp))
            // 일괄 청산 — 열린 포지션 수를 라벨에 표시
            Button(
                onClick = { ctxKs.startActivity(Intent(ctxKs, CloseAllActivity::class.java)) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isSystemInDarkTheme()) Color(0xFFC62828) else Color(0xFFD32F2F),
                    contentColor = Color.White,
                ),
            ) {
                // The open-position count comes only from an Ok snapshot. While loading, or after
                // a failure, n is 0 and the label drops the count, even if positions were open
                // earlier. Likewise, the label adds the count only when n is greater than 0.
                val n = (load as? Load.Ok)?.snap?.positionsOpen ?: 0
                Text(if (n > 0) "일괄 청산 ($n)" else "일괄 청산", fontSize = 15.sp, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctxKs.startActivity(Intent(ctxKs, ChartActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("📈  차트와 백테스팅", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctxKs.startActivity(Intent(ctxKs, StrategyActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("📊  트레인법 투자전략", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctxKs.startActivity(Intent(ctxKs, EntryActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("🚪  진입 전략", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton({ ctxKs.startActivity(Intent(ctxKs, AlertsActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("🔔  알림 설정", fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        // 알림 이력 — 미확인 건수를 라벨에 표시
        OutlinedButton({ ctxKs.startActivity(Intent(ctxKs, AlertHistoryActivity::class.java)) }, Modifier.fillMaxWidth()) { Text("알림 이력" + (unackN.value?.let { "  ·  미확인 ${it}건" } ?: ""), fontSize = 15.sp) }

        // 설정 접기 토글 (화면 항상 켜기 + 서버/페어링/푸시 토큰)
        Spacer(Modifier.height(10.dp))
        OutlinedButton({ showSettings = !showSettings }, Modifier.fillMaxWidth()) {
            Text(if (showSettings) "설정 숨기기  ▲" else "설정  ▼", fontSize = 15.sp)
        }
        // The settings cards are composed only while expanded. Collapsing removes them from
        // composition.
        if (showSettings) {
            Spacer(Modifier.height(10.dp))
            // 변경 값은 화면 상태와 Prefs 에 함께 반영
            KeepScreenOnCard(keepOn) { checked ->
                keepOn = checked
                Prefs.setKeepScreenOn(ctxKs, checked)
            }

            Spacer(Modifier.height(10.dp))
            // ServerCard and PairCard both receive the refresh callback that rememberLiveState
            // returns alongside load.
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
