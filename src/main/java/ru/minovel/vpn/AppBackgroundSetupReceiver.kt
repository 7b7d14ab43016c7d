/*
 * On each broadcast it receives, this re-creates the notification channels and the workspace and
 * chat sync schedules. It then refreshes push registration from the active workspace's stored
 * bootstrap JSON.
 */
package ru.minovel.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppBackgroundSetupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        MinoVelNotificationManager.ensureChannels(context)
        WorkspaceSyncManager.ensureScheduled(context)
        ChatSyncManager.ensureScheduled(context)
        // Blank or unparseable stored JSON becomes null, so the push refresh is skipped instead of
        // the receiver throwing.
        val payload = WorkspaceStore.activeWorkspace(context)
            ?.rawJson
            ?.takeIf { it.isNotBlank() }
            ?.let { rawJson ->
                runCatching { BootstrapParser.parse(rawJson) }.getOrNull()
            }

        if (payload != null) {
            PushRegistrationManager.refreshRegistration(context, payload)
        }
    }
}
