package com.garvezo.phone

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

private const val DAYHILO_MAX_STEPS = 60
private const val DAYHILO_SHRINK = 0.97f
private const val DAYHILO_BASE_SP = 18f
private const val DAYHILO_LABEL_SP = 14f

@Composable
fun fgColor(code: String): Color {
    // Follows the system dark setting, not the MaterialTheme colour scheme.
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
    // Light surfaces (luminance above 0.5) get dark bar icons. Exactly 0.5 counts as dark and
    // keeps light icons.
    val surfaceIsLight = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar icons follow surface
        // colour changes.
        SideEffect {
            // If the view's context is not an Activity, there is no window to style, so the bars
            // are left unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val ctrl = WindowCompat.getInsetsController(window, view)
            ctrl.isAppearanceLightStatusBars = surfaceIsLight
            ctrl.isAppearanceLightNavigationBars = surfaceIsLight
        }
    }
}

@Composable
fun subColor(): Color = Color(if (isSystemInDarkTheme()) 0xFF8B949E else 0xFF6B7280)
@Composable
fun warnColor(): Color = Color(if (isSystemInDarkTheme()) 0xFFE3B341 else 0xFFB45309)
@Composable
private fun cardColor(): Color = Color(if (isSystemInDarkTheme()) 0xFF161B22 else 0xFFFFFFFF)

// 모드 정보가 stale이 아니고 나이가 0~120초 사이의 유한한 값일 때만 신선한 것으로 본다.
fun headerModeFresh(stale: Boolean, age: Double): Boolean =
    !stale && age.isFinite() && age >= 0 && age <= 120
// "청산:" 접두 + 첫 줄 실제 모드명, stage/pending/wait는 있을 때만 · 구분자로 붙인다.
fun headerExitModeText(mode: ExitMode?): String {
    // A missing mode, missing applied value or unknown applied value all show the same unavailable
    // text.
    val applied = mode?.applied?.uppercase() ?: return "청산: 확인 불가"
    val modeName = when (applied) {
        "DAYHOLD" -> "당일→보유"
        "DAY" -> "당일 목표"
        "HOLD" -> "보유 반복"
        else -> return "청산: 확인 불가"
    }
    // Stage is shown only for DAYHOLD. A missing or unknown stage shows as still checking.
    val stageText = if (applied == "DAYHOLD") {
        when (mode?.stage?.uppercase()) {
            "DAY" -> "현재 당일 목표"
            "HOLD" -> "현재 보유 반복"
            else -> "단계 확인 중"
        }
    } else ""
    val pending = if (mode?.pending == true) "전환 대기" else ""
    val wait = if (mode?.wait == true) "인계 대기" else ""
    // Example: DAYHOLD with stage "hold" and pending true gives "청산: 당일→보유\n현재 보유 반복 · 전환 대기".
    val detail = listOf(stageText, pending, wait).filter { it.isNotEmpty() }.joinToString(" · ")
    return "청산: $modeName" + if (detail.isEmpty()) "" else "\n" + detail
}
fun exitModeName(v: String): String = when (v.uppercase()) {
    "DAY" -> "당일 목표"
    "HOLD" -> "보유 반복"
    "DAYHOLD" -> "당일 → 보유 반복"
    else -> "확인 중"
}
/**
 * Unlike exitModeName, matching is case-sensitive, and unknown codes are shown as given.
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
