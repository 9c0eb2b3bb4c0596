@file:JvmName("UiKt")

package com.garvezo.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

@Composable
fun AlertHistoryScreen(markEventId: String?) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current

    // Tabs are plain strings compared by literal. Any value other than "unack" or "ack" would draw
    // both buttons outlined.
    val tabState = remember { mutableStateOf("unack") }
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
        // repeatOnLifecycle runs the refresh each time the owner reaches RESUMED and cancels it
        // when the owner drops below RESUMED, so returning to the screen always reloads.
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
        // A blank markEventId is treated like null for the banner.
        if (markEventId != null && markEventId.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "알림을 눌러 들어왔습니다 — 그 사건에 ★표시★ 해 두었습니다. [확인] 을 눌러야 미확인 목록에서 사라집니다.",
                color = warnColor(),
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(10.dp))

        // A null count means it is not known yet, and the label then drops the suffix, e.g. "미확인"
        // instead of "미확인 (3)".
        val unTxt = "미확인" + (unackCountState.value?.let { " ($it)" } ?: "")
        val akTxt = "확인함" + (ackCountState.value?.let { " ($it)" } ?: "")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The selected tab is a filled Button and the other is outlined. Setting tabState to
            // the tab already shown leaves the value unchanged, so the effect does not restart.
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

        // msgState starts as the loading text and is drawn in red whenever it is not blank,
        // separately from errState below.
        if (msgState.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(msgState.value, color = fgColor("red"), fontSize = 12.sp)
        }
        errState.value?.let { e ->
            Spacer(Modifier.height(6.dp))
            Text(e, color = fgColor("red"), fontSize = 12.sp)
        }

        // Confirm-all is offered only on the unack tab and only for rows already loaded; the ids
        // are taken from itemsState at click time, and the label shows that count.
        if (tab == "unack" && itemsState.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    alertHistoryScreenConfirmAll(
                        scope = scopeUi,
                        busyState = busyState,
                        errState = errState,
                        ctx = ctx,
                        tabState = tabState,
                        serverNowState = serverNowState,
                        unackCountState = unackCountState,
                        ackCountState = ackCountState,
                        itemsState = itemsState,
                        msgState = msgState,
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

        // weight(1f) gives the list the height left over, which keeps the refresh button at the
        // bottom. verticalScroll composes every row, not only the visible ones.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // The empty-list hint appears only when msgState is blank, so it stays hidden while
            // the initial loading text, or any other message, is showing.
            if (itemsState.value.isEmpty() && msgState.value.isBlank()) {
                Text(
                    if (tab == "unack") "미확인 알림이 없습니다" else "확인한 이력이 없습니다",
                    color = subColor(),
                    fontSize = 13.sp
                )
            }
            for (ev in itemsState.value) {
                // serverNowState is 0.0 until a refresh sets it, and each row gets it as its
                // reference time.
                val d = serverNowState.value
                val isTarget = (ev.id == markEventId)
                EventRow(
                    ev = ev,
                    serverNow = d,
                    highlight = isTarget,
                    onConfirmOne = { id ->
                        alertHistoryScreenConfirmOne(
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

        OutlinedButton(
            onClick = {
                alertHistoryScreenOnRefresh(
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
