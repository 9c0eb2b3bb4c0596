package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState

/** side가 "ALL"이면 전체 청산 실행, 아니면 해당 side만 청산. */
suspend fun closeAuthenticated(side: String, ctx: Context, cmdId: MutableState<String>, token: MutableState<String>) =
    if (side == "ALL") Api.executeClose(ctx, readCmdId(cmdId), readToken(token))
    else Api.closeSide(ctx, readCmdId(cmdId), readToken(token), side)
