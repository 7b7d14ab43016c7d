/*
 * Schedules background refresh of the workspace through WorkManager and keeps a small record of
 * sync outcomes in SecurePrefs. ensureScheduled registers a recurring six-hour job and kickNow a
 * one-off job, and both run WorkspaceRefreshWorker only while a network is connected. The record
 * methods write timestamps and the last error into one preferences file, which readState reads
 * back. clear wipes that file and cancels both unique jobs.
 */
package ru.minovel.vpn

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object WorkspaceSyncManager {
    private const val PERIODIC_WORK_NAME = "minovel_workspace_periodic_sync"
    private const val IMMEDIATE_WORK_NAME = "minovel_workspace_immediate_sync"
    private const val PREFS_NAME = "minovel_workspace_sync"

    private const val KEY_LAST_SUCCESS_AT = "last_success_at"
    private const val KEY_LAST_ATTEMPT_AT = "last_attempt_at"
    private const val KEY_LAST_ERROR = "last_error"

    fun ensureScheduled(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request =
            PeriodicWorkRequestBuilder<WorkspaceRefreshWorker>(6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(20, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

        // UPDATE keeps an already enqueued periodic job under this name and applies the new
        // request to it, so calling this on every start does not restart the six-hour cycle or its
        // initial delay.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun kickNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request =
            OneTimeWorkRequestBuilder<WorkspaceRefreshWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

        // REPLACE cancels any pending or running immediate sync under this name before enqueuing
        // the new one, so several quick kicks end in one run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun readState(context: Context): WorkspaceSyncState {
        val prefs = SecurePrefs.open(context, PREFS_NAME)
        // Missing keys read as 0L and null, so a state with zero timestamps means nothing has been
        // recorded yet.
        return WorkspaceSyncState(
            lastSuccessAtMillis = prefs.getLong(KEY_LAST_SUCCESS_AT, 0L),
            lastAttemptAtMillis = prefs.getLong(KEY_LAST_ATTEMPT_AT, 0L),
            lastError = prefs.getString(KEY_LAST_ERROR, null)
        )
    }

    internal fun recordAttempt(context: Context) {
        SecurePrefs.open(context, PREFS_NAME)
            .edit()
            .putLong(KEY_LAST_ATTEMPT_AT, System.currentTimeMillis())
            .apply()
    }

    internal fun recordSuccess(context: Context) {
        SecurePrefs.open(context, PREFS_NAME)
            .edit()
            .putLong(KEY_LAST_ATTEMPT_AT, System.currentTimeMillis())
            .putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis())
            .remove(KEY_LAST_ERROR)
            .apply()
    }

    internal fun recordFailure(context: Context, error: String) {
        SecurePrefs.open(context, PREFS_NAME)
            .edit()
            .putLong(KEY_LAST_ATTEMPT_AT, System.currentTimeMillis())
            .putString(KEY_LAST_ERROR, error.take(240))
            .apply()
    }

    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS_NAME).edit().clear().apply()
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
    }
}
