/*
 * Triggers the scheduler at once, shows its outcome and clears the busy flag.
 */
package com.solreza.homeagent.ui.screens.settings

import com.solreza.homeagent.service.HomeAgentScheduler

internal suspend fun settingsSchedulerTrigger(
    context: android.content.Context,
    schedulerTriggerMsg: androidx.compose.runtime.MutableState<String>,
    isTriggeringScheduler: androidx.compose.runtime.MutableState<Boolean>,
) {
    val r = HomeAgentScheduler.triggerNow(context)
    // A failure shows a cross plus the exception text; a success shows the returned string as it
    // is.
    schedulerTriggerMsg.value = r.exceptionOrNull()?.let { "❌ ${it.localizedMessage}" } ?: r.getOrThrow()
    isTriggeringScheduler.value = false
}
