package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** 터널 연결 상태: TsConn.ensure(블로킹 네트워크 확인)를 IO 에서 돌려 ts 에 싣는다. */
suspend fun CoroutineScope.watchTs(ctx: Context, ts: MutableState<TsConn.State?>) {
    while (isActive) {
        ts.value = withContext(Dispatchers.IO) { TsConn.ensure(ctx) }
        delay(Policy.WATCH_POLL_MS)
    }
}
