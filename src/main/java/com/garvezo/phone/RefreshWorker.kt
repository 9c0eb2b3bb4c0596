/*
 * Periodically re-renders every BucksWidget instance through WorkManager. schedule enqueues a
 * 15-minute periodic job under one unique name that runs only while the network is connected. The
 * UPDATE policy changes an already queued job in place instead of adding a duplicate. cancel
 * removes the job by the same name. When an update throws, doWork asks WorkManager to retry it.
 */
package com.garvezo.phone

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** 위젯 주기 새로고침(15분, 네트워크 연결 시) */
class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        return try {
            BucksWidget().updateAll(applicationContext)
            Result.success()
        } catch (e: Exception) { Result.retry() }
    }

    companion object {
        /**
         * This name links schedule and cancel, so both must keep using it.
         */
        private const val NAME = "cb_widget_refresh"
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<RefreshWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }
        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
        }
    }
}
