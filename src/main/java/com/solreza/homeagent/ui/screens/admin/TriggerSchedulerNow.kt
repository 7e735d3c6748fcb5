/*
 * Runs the scheduler once on demand and mirrors the outcome into UI state, then clears the
 * in-progress flag whatever happened.
 */
package com.solreza.homeagent.ui.screens.admin

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solreza.homeagent.service.HomeAgentScheduler

internal suspend fun triggerSchedulerNow(
    context: Context,
    schedulerLastRun: MutableState<String>, schedulerLastStatus: MutableState<String>,
    schedulerTriggerMsg: MutableState<String>, isTriggeringScheduler: MutableState<Boolean>
) {
    val result = HomeAgentScheduler.triggerNow(context)
    if (result.isSuccess) {
        val msg = result.getOrNull()
        // Copied from the scheduler's own fields only after a successful run.
        schedulerLastRun.value = HomeAgentScheduler.lastRunTime
        schedulerLastStatus.value = HomeAgentScheduler.lastRunStatus
        schedulerTriggerMsg.value = "✅ $msg"
    }
    // On failure only the message changes, and the last-run time and status keep their earlier
    // values.
    result.exceptionOrNull()?.let { schedulerTriggerMsg.value = "❌ Errore: ${it.localizedMessage}" }
    isTriggeringScheduler.value = false
}
