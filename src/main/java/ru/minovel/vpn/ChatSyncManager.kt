/*
 * Schedules ChatRefreshWorker runs through WorkManager and keeps chat sync bookkeeping in its own
 * SecurePrefs file. Both scheduling paths check the chat-messages notification setting first. When
 * it is off, the periodic path cancels its job and the immediate path just returns. Foreground
 * views, attempts and failures write to the same keys that readState reads back into a
 * ChatSyncState, and clear wipes those keys and cancels both unique jobs.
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

object ChatSyncManager {
    private const val PREFS_NAME = "minovel_chat_sync"
    private const val PERIODIC_WORK_NAME = "minovel_chat_periodic_sync"
    private const val IMMEDIATE_WORK_NAME = "minovel_chat_immediate_sync"

    private const val KEY_INITIALIZED = "initialized"
    private const val KEY_API_URL = "api_url"
    private const val KEY_LAST_SEEN_MESSAGE_ID = "last_seen_message_id"
    private const val KEY_ROOM_TITLE = "room_title"
    private const val KEY_LAST_ATTEMPT_AT = "last_attempt_at"
    private const val KEY_LAST_SUCCESS_AT = "last_success_at"
    private const val KEY_LAST_ERROR = "last_error"

    fun ensureScheduled(context: Context) {
        if (!NotificationPreferencesStore.isChatMessagesEnabled(context)) {
            cancelPeriodic(context)
            return
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work, and
        // retries back off exponentially starting from 30 seconds.
        val request = PeriodicWorkRequestBuilder<ChatRefreshWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .build()
        // UPDATE keeps a single periodic job under this name and applies the new request to it, so
        // repeated calls do not stack jobs.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun kickNow(context: Context) {
        if (!NotificationPreferencesStore.isChatMessagesEnabled(context)) {
            return
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<ChatRefreshWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .build()
        // REPLACE cancels any pending or running immediate job under this name before enqueuing
        // the new one, so rapid kicks collapse into one run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    fun recordForegroundSeen(
        context: Context,
        apiUrl: String,
        latestMessageId: Long,
        roomTitle: String,
    ) {
        // A foreground view counts as a success and removes the stored error. The message id is
        // overwritten without any comparison, so a smaller id replaces a larger one.
        SecurePrefs.open(context, PREFS_NAME).edit()
            .putBoolean(KEY_INITIALIZED, true)
            .putString(KEY_API_URL, apiUrl)
            .putLong(KEY_LAST_SEEN_MESSAGE_ID, latestMessageId)
            .putString(KEY_ROOM_TITLE, roomTitle)
            .putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis())
            .remove(KEY_LAST_ERROR)
            .apply()
    }

    fun readState(context: Context): ChatSyncState {
        val prefs = SecurePrefs.open(context, PREFS_NAME)
        // Missing keys fall back to false, null or 0, so a cleared store reads as uninitialized
        // with zero timestamps.
        return ChatSyncState(
            initialized = prefs.getBoolean(KEY_INITIALIZED, false),
            apiUrl = prefs.getString(KEY_API_URL, null),
            lastSeenMessageId = prefs.getLong(KEY_LAST_SEEN_MESSAGE_ID, 0L),
            roomTitle = prefs.getString(KEY_ROOM_TITLE, null),
            lastAttemptAtMillis = prefs.getLong(KEY_LAST_ATTEMPT_AT, 0L),
            lastSuccessAtMillis = prefs.getLong(KEY_LAST_SUCCESS_AT, 0L),
            lastError = prefs.getString(KEY_LAST_ERROR, null),
        )
    }

    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS_NAME).edit().clear().apply()
        cancelImmediate(context)
        cancelPeriodic(context)
    }

    fun cancelPeriodic(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
    }

    fun cancelImmediate(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK_NAME)
    }

    internal fun recordAttempt(context: Context) {
        SecurePrefs.open(context, PREFS_NAME).edit()
            .putLong(KEY_LAST_ATTEMPT_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Records the attempt time as well and stores at most 240 characters of the error. The success
     * time is left unchanged.
     */
    internal fun recordFailure(context: Context, error: String) {
        SecurePrefs.open(context, PREFS_NAME).edit()
            .putLong(KEY_LAST_ATTEMPT_AT, System.currentTimeMillis())
            .putString(KEY_LAST_ERROR, error.take(240))
            .apply()
    }
}
