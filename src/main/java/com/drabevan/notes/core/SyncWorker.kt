/*
 * Runs one sync pass over the store from PreviewStore.get as background work. Any Exception asks
 * WorkManager to retry later.
 */
package com.drabevan.notes.core

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            SyncEngine.run(PreviewStore.get(applicationContext))
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
