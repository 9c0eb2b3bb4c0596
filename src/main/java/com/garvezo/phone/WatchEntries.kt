package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 홈 머리 카드의 진입 상태와 청산 모드를 GET /v1/dpg/state 로 함께 갱신한다.
 * 조회에 실패하면 둘 다 null(확인 불가)로 되돌려 이전 '허용' 표시를 남기지 않는다.
 */
suspend fun CoroutineScope.watchEntries(
    ctx: Context,
    es: MutableState<EntryStat?>,
    exitMode: MutableState<ExitMode?>,
) {
    while (isActive) {
        val (c, o) = withContext(Dispatchers.IO) { Api.dpgState(ctx) }
        if (c == 200 && o != null) {
            es.value = Spec.parseEntry(o)
            exitMode.value = Spec.parseExitMode(o)
        } else {
            es.value = null
            exitMode.value = null
        }
        delay(Policy.WATCH_POLL_MS)
    }
}
