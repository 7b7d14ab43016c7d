/*
 * Background WorkManager job that fetches fresh bootstrap data for the active workspace, stores
 * it, and then refreshes app-update notifications and push registration from the new payload.
 * Every run records an attempt, followed by either a success or a failure through
 * WorkspaceSyncManager.
 */
package ru.minovel.vpn

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class WorkspaceRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {

    override fun doWork(): Result {
        WorkspaceSyncManager.recordAttempt(applicationContext)
        // Having no active workspace counts as success, so no retry is scheduled.
        val workspace = WorkspaceStore.activeWorkspace(applicationContext) ?: return Result.success()
        return try {
            val envelope = BootstrapRepository.fetchEnvelope(workspace.bootstrapUrl)
            WorkspaceStore.save(applicationContext, envelope)
            MinoVelNotificationManager.maybeNotifyAppUpdate(applicationContext, envelope.payload)
            PushRegistrationManager.refreshRegistration(applicationContext, envelope.payload)
            WorkspaceSyncManager.recordSuccess(applicationContext)
            Result.success()
        } catch (e: Exception) {
            WorkspaceSyncManager.recordFailure(
                applicationContext,
                "${e.javaClass.simpleName}: ${e.message ?: "sync_error"}",
            )
            // Any exception skips the remaining steps, records its class and message (or
            // sync_error), and asks WorkManager to retry later.
            Result.retry()
        }
    }
}
