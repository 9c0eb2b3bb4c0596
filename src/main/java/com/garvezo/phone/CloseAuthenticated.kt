package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState

/** side가 "ALL"이면 전체 청산 실행, 아니면 해당 side만 청산. */
suspend fun closeAuthenticated(side: String, ctx: Context, cmdId: MutableState<String>, token: MutableState<String>) =
    if (side == "ALL") Api.executeClose(ctx, readCmdId(cmdId), readToken(token))
    else Api.closeSide(ctx, readCmdId(cmdId), readToken(token), side)

// 명령 id·토큰 상태 읽기/쓰기
fun readCmdId(cmdId: MutableState<String>): String = cmdId.value
fun writeCmdId(cmdId: MutableState<String>, s: String) { cmdId.value = s }
fun readToken(token: MutableState<String>): String = token.value
