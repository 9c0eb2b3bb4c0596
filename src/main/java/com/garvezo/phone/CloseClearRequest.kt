/*
 * Reads the current command id and asks Api.closeClear to release it.
 */
package com.garvezo.phone

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun closeClearRequest(ctx: Context, cmdId: MutableState<String>) = Api.closeClear(ctx, readCmdId(cmdId))
