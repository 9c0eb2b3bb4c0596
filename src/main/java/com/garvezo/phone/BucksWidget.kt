/*
 * Renders a home-screen Glance widget from one state load. provideGlance fetches a Load through
 * Api.getState, and Body then draws either a failure layout or a success layout inside a card that
 * opens MainActivity when tapped. The success layout looks up display items in the snapshot by
 * string key. Each item carries its text and a color code, which fg turns into a light/dark color
 * pair. Both layouts end with CloseArea, whose row always launches CloseAllActivity; the enabled
 * flag changes only its label color and caption.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * 홈 화면 위젯:
 *   1행: BTC 현재가(왼) | 어제 | 오늘
 *   2행(수익 블록, 가장 큼): 당일 수익금 / 당일 수익률
 *   3행(보조): 총자산 / 당일 최고 / 당일 최저 / 총수익(금액/수익률)
 *   4행: 갱신·경고 / 전체 일괄 청산 버튼
 * 카드를 누르면 MainActivity, 청산 영역을 누르면 CloseAllActivity가 열린다.
 */
class BucksWidget : GlanceAppWidget() {

    /**
     * These providers are built once per widget instance and shared by every composable below, so
     * a color changed here changes everywhere it is used.
     */
    private val sub = ColorProvider(Color(0xFF6B7280), Color(0xFF8B949E))   // 회색 라벨
    private val warnC = ColorProvider(Color(0xFFB45309), Color(0xFFE3B341)) // 경고
    private val card = ColorProvider(Color(0xFFFFFFFF), Color(0xFF161B22))  // 카드 면
    private val buttonBg = ColorProvider(Color(0xFFEFF1F4), Color(0xFF21262D))  // 버튼 면

    /**
     * The state is fetched before provideContent, so the composition only displays the already
     * loaded r and does not fetch again itself.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val r = Api.getState(context)
        provideContent {
            Body(r)
        }
    }

    @Composable
    private fun Body(r: Load) {
        // This click action covers the whole card, so taps outside the close row open
        // MainActivity.
        val launch = actionStartActivity<MainActivity>()
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .background(card)
                .appWidgetBackground()
                .cornerRadius(18.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .clickable(launch),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the Fail and Ok cases draw anything inside the card.
            when (r) {
                is Load.Fail -> FailBody(r)
                is Load.Ok -> OkBody(r)
            }
        }
    }

    // ---------- 조회 실패 ----------
    @Composable
    private fun FailBody(r: Load.Fail) {
        Text("GarveZo", style = TextStyle(color = sub, fontSize = 12.sp))
        Spacer(GlanceModifier.height(6.dp))
        Text("조회 실패", style = TextStyle(color = warnC, fontSize = 26.sp, fontWeight = FontWeight.Bold))
        Spacer(GlanceModifier.height(4.dp))
        // The failure view still shows the Spec.stamp text, so the user can see which attempt
        // failed.
        Text("상태 확인 불가 · ${Spec.stamp(r)}", style = TextStyle(color = sub, fontSize = 12.sp))
        Spacer(GlanceModifier.height(8.dp))
        // Passing false only grays the label and shows the short caption; the row stays clickable
        // and still opens CloseAllActivity.
        CloseArea(enabled = false)
    }

    // ---------- 정상 ----------
    @Composable
    private fun OkBody(r: Load.Ok) {
        val s = r.snap

        // 1행: BTC 현재가(왼) | 어제 | 오늘 — 한 줄.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The price always uses the "black" code, which falls through to fg's default text
            // color instead of the item's own color code.
            Text(
                "BTC ${s.item("btc_price").txt}",
                style = TextStyle(color = fg("black"), fontSize = 15.sp, fontWeight = FontWeight.Medium),
            )
            // The weighted spacer takes up the free width, which pushes yesterday's and today's
            // values to the right edge.
            Spacer(GlanceModifier.defaultWeight())

            Text(
                s.item("btc_yest").txt,
                style = TextStyle(color = fg(s.item("btc_yest").fg), fontSize = 15.sp, fontWeight = FontWeight.Medium),
            )

            Spacer(GlanceModifier.width(8.dp))

            Text(
                s.item("btc_today").txt,
                style = TextStyle(color = fg(s.item("btc_today").fg), fontSize = 15.sp, fontWeight = FontWeight.Medium),
            )
        }

        // 2행: 당일 수익금 / 당일 수익률 — 각각 한 줄씩.
        Spacer(GlanceModifier.height(8.dp))
        Text(
            "당일 수익금 / 수익률",
            style = TextStyle(color = sub, fontSize = 11.sp),
        )
        // At 30sp this is the largest text on the widget, which keeps daily profit the main
        // figure; the rate below uses 26sp.
        Text(
            s.item("day_pnl").txt,
            style = TextStyle(color = fg(s.item("day_pnl").fg), fontSize = 30.sp, fontWeight = FontWeight.Bold),
        )
        Text(
            s.item("day_roi").txt,
            style = TextStyle(color = fg(s.item("day_roi").fg), fontSize = 26.sp, fontWeight = FontWeight.Bold),
        )

        // A Glance column keeps at most 10 children, so rows 3 and 4 go in a column of their own.
        Column(GlanceModifier.fillMaxWidth()) {
        // 3행: 총자산 | 당일 최고 | 당일 최저 | 총수익
        Spacer(GlanceModifier.height(6.dp))

        // Equity has a single value, so it uses KV1; the rows below pair an amount with a rate
        // through KV.
        KV1("총자산", s.item("equity"))
        KV("당일 최고", s.item("day_peak_pnl"), s.item("day_peak_roi"))
        KV("당일 최저", s.item("day_trough_pnl"), s.item("day_trough_roi"))
        KV("총수익", s.item("total_pnl"), s.item("total_roi"))

        // 4행: 갱신 시각 / 경고 → 청산 버튼
        Spacer(GlanceModifier.height(6.dp))
        Text(Spec.stamp(r), style = TextStyle(color = sub, fontSize = 11.sp))
        // warn may return null, and in that case no warning line is added, so the button moves up
        // by one line.
        Spec.warn(r)?.let {
            Text(it, style = TextStyle(color = warnC, fontSize = 11.sp, fontWeight = FontWeight.Medium))
        }
        Spacer(GlanceModifier.height(8.dp))
        // With no open positions the row is disabled and count is ignored. For example,
        // positionsOpen = 3 gives a blue label and the caption "대상 3개 · 확인 필요".
        CloseArea(enabled = s.positionsOpen > 0, count = s.positionsOpen)
        }
    }

    @Composable
    private fun KV1(label: String, v: Item) {
        // The label sits on the left and the weighted spacer pushes the value flush right, so
        // values line up across the rows.
        Row(
            modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = TextStyle(color = sub, fontSize = 13.sp))
            Spacer(GlanceModifier.defaultWeight())
            Text(v.txt, style = TextStyle(color = fg(v.fg), fontSize = 17.sp, fontWeight = FontWeight.Medium))
        }
    }

    @Composable
    private fun KV(label: String, amt: Item, rate: Item) {
        // Amount and rate share the right side with an 8dp gap. The rate is bold and the amount
        // medium, so the rate stands out.
        Row(
            modifier = GlanceModifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = TextStyle(color = sub, fontSize = 13.sp))
            Spacer(GlanceModifier.defaultWeight())
            Text(amt.txt, style = TextStyle(color = fg(amt.fg), fontSize = 17.sp, fontWeight = FontWeight.Medium)) // 금액=보조(M)
            Spacer(GlanceModifier.width(8.dp))
            Text(rate.txt, style = TextStyle(color = fg(rate.fg), fontSize = 17.sp, fontWeight = FontWeight.Bold)) // 수익률=강조(B)
        }
    }

    @Composable
    private fun CloseArea(enabled: Boolean, count: Int = 0) {
        // The click action does not depend on enabled, so the disabled state changes only how the
        // row looks.
        val launch = actionStartActivity<CloseAllActivity>()
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .background(buttonBg)
                .cornerRadius(12.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .clickable(launch),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "전체 일괄 청산",
                style = TextStyle(color = if (enabled) fg("blue") else sub, fontSize = 15.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.defaultWeight())
            // The count appears only when enabled. Its default of 0 matters only to callers such
            // as FailBody that pass enabled = false.
            Text(
                if (enabled) "대상 ${count}개 · 확인 필요" else "대상 확인",
                style = TextStyle(color = sub, fontSize = 12.sp),
            )
        }
    }

    /** 색 코드 → 라이트/다크 쌍. 그 외 코드(예: "black")는 기본 글자색. */
    private fun fg(code: String): ColorProvider = when (code) {
        "red" -> ColorProvider(Color(0xFFD12B2B), Color(0xFFFF6B6B))
        "blue" -> ColorProvider(Color(0xFF1D4ED8), Color(0xFF6EA8FF))
        "gray" -> ColorProvider(Color(0xFF9CA3AF), Color(0xFF6E7681))
        else -> ColorProvider(Color(0xFF111111), Color(0xFFE6EDF3))
    }
}
