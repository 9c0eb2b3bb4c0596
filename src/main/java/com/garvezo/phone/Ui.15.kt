package com.garvezo.phone

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the alerts job unless one is already running.
private fun alertsScreenLambda312(
    scopeUi: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    modeMsgDelegate: MutableState<String>,
    mt: String,
    ctx: Context,
    mv: String,
    stDelegate: MutableState<Boolean>,
    msgDelegate: MutableState<String?>,
    lvSumDelegate: MutableState<LiveSummary?>,
    recSumDelegate: MutableState<RecentSummary?>,
    sndSumDelegate: MutableState<SendSummary?>,
    exitModeSavedDelegate: MutableState<String?>,
    exitModeAppliedDelegate: MutableState<String?>,
    exitModePendingDelegate: MutableState<String?>,
    exitModeBusyDelegate: MutableState<Boolean>,
    exitModeStageDelegate: MutableState<String?>,
    exitModeWaitDelegate: MutableState<Boolean>,
    dpgTargetDelegate: MutableState<String?>,
    dpgDropDelegate: MutableState<Boolean>,
    dpgPhaseDelegate: MutableState<String>,
    trailSyncedDelegate: MutableState<Pair<Int, Int>?>,
    holdOnDelegate: MutableState<Boolean>,
    holdTargetDelegate: MutableState<String?>,
    holdTrailDelegate: MutableState<String?>,
    holdReasonDelegate: MutableState<String?>,
    holdNeedsAckDelegate: MutableState<Boolean?>,
    unackNDelegate: MutableState<Int>
) {
    // The busy flag is set here, before launch, not inside the coroutine, so a repeat call made
    // before the job starts already finds it set and does nothing.
    if (!alertsScreenLambda245(busyDelegate)) {
        alertsScreenLambda246(busyDelegate, true)
        // Clears the previous mode message so text from an earlier run is not shown during this
        // one.
        alertsScreenLambda249(modeMsgDelegate, null)
        scopeUi.launch {
            // The job receives busyDelegate as its last argument; clearing the flag is left to the
            // job, not done here.
            alertsScreenJob(
                mt, ctx, mv,
                stDelegate, msgDelegate,
                lvSumDelegate, recSumDelegate, sndSumDelegate,
                exitModeSavedDelegate, exitModeAppliedDelegate, exitModePendingDelegate,
                exitModeBusyDelegate, exitModeStageDelegate, exitModeWaitDelegate,
                dpgTargetDelegate, dpgDropDelegate, dpgPhaseDelegate,
                trailSyncedDelegate,
                holdOnDelegate, holdTargetDelegate, holdTrailDelegate,
                holdReasonDelegate, holdNeedsAckDelegate, unackNDelegate,
                modeMsgDelegate, busyDelegate
            )
        }
    }
}

@Composable
private fun MenuRow(title: String, summary: String, warn: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        // The button's content is laid out in a row; weight(1f) gives this column all width left
        // over, pushing ">" to the right edge.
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
    // Each row adds its own 8dp gap below, so the last row in a list is followed by one as well.
    Spacer(Modifier.height(8.dp))
}
