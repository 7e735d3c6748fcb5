package com.solreza.homeagent.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The periodic work HomeAgentScheduler.start enqueues every 3 hours: one background cycle (local
 * deadline notifications and the cloud sync). runCycle records its own errors, so the work always
 * succeeds and keeps its period.
 */
class HomeAgentWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        HomeAgentScheduler.runCycle(applicationContext, isBackground = true)
        return Result.success()
    }
}
