/*
 * Returns the app to a fresh-install state and can relaunch it. wipeLocalState stops the embedded
 * tunnels and resets the stores and managers that keep saved state, removes downloaded files,
 * cache, cookies and web storage, and cancels queued WorkManager work. restartToMain then starts
 * MainActivity on a cleared task, so no screen from before the wipe stays in the back stack.
 */
package ru.minovel.vpn

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.WebStorage

import androidx.work.WorkManager

import java.io.File

object AppResetManager {
    /**
     * Each step is wrapped in runCatching, so one step that throws does not stop the remaining
     * steps from running.
     */
    fun wipeLocalState(context: Context) {
        runCatching { EmbeddedAmneziaManager.stop(context) }
        runCatching { EmbeddedPublicXrayManager.stop(context) }
        runCatching { AppUpdateManager.clear(context) }
        // Unregistering is kept ahead of clearing the workspace and the push state, which it reads.
        runCatching { PushRegistrationManager.unregisterActive(context) }
        runCatching { WorkspaceStore.clear(context) }
        runCatching { WorkspaceSyncManager.clear(context) }
        runCatching { ChatSyncManager.clear(context) }
        runCatching { PushRegistrationManager.clear(context) }
        runCatching { NotificationPreferencesStore.clear(context) }
        runCatching { PublicAccessManager.clear(context) }
        runCatching { PublicDpiProfileManager.clear(context) }
        runCatching { CorpNodeSelectionStore.clear(context) }
        runCatching { VpnConnectionController.clear(context) }
        runCatching { NativeVpnStateStore.clear(context) }
        runCatching { PublicVpnStateStore.clear(context) }
        runCatching { PublicAutoRecoveryManager.clear(context) }
        runCatching { PublicNetworkMemoryManager.clear(context) }
        runCatching { SplitTunnelPolicyStore.clear(context) }
        // The overlay is switched off before its service is stopped and its own state is cleared.
        runCatching { TrafficOverlayController.setEnabled(context, false) }
        runCatching { context.stopService(Intent(context, TrafficOverlayService::class.java)) }
        runCatching { TrafficOverlayController.clear(context) }
        runCatching { MinoVelNotificationManager.clearAll(context) }
        runCatching { AppSecurityManager.clearAll(context) }
        runCatching { clearDownloads(context) }
        runCatching { clearWebData() }
        runCatching { WorkManager.getInstance(context).cancelAllWork() }
    }

    fun restartToMain(context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK drops the
            // existing back stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        context.startActivity(intent)
    }

    private fun clearDownloads(context: Context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and
        // deleteRecursively ignores a null target.
        deleteRecursively(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
        deleteRecursively(context.cacheDir)
    }

    private fun clearWebData() {
        // With a null callback, removeAllCookies gives no completion signal, and flush then writes
        // the cookie store out to disk.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }

    /**
     * Children are deleted depth-first before their parent, because File.delete fails on a
     * non-empty directory. If listFiles returns null, the parent delete fails, and the Boolean
     * result is ignored.
     */
    private fun deleteRecursively(target: File?) {
        if (target == null || !target.exists()) return
        if (target.isDirectory) {
            target.listFiles()?.forEach(::deleteRecursively)
        }
        target.delete()
    }
}
