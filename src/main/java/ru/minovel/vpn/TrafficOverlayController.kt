/*
 * Keeps the traffic overlay service running only while the stored setting is on, overlay
 * permission is granted and either VPN state store reports a running tunnel. The setting lives in
 * preferences. An in-memory volatile flag records whether the service is believed to be running.
 * Sync compares the two and issues at most one start or stop per call. The service reports its own
 * start and stop through the notify methods, which keeps the flag in step.
 */
package ru.minovel.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Persistent source of truth for the traffic overlay setting.
 *
 * Keeps the overlay service synchronized with native/public VPN state.
 */
object TrafficOverlayController {
    private const val PREFS = "minovel_traffic_overlay"
    private const val KEY_ENABLED = "enabled"

    /**
     * Being in memory, the flag is false again after a process restart, so the first sync then may
     * start the service anew.
     */
    @Volatile
    private var serviceRunning = false

    fun isEnabled(context: Context): Boolean =
        SecurePrefs.open(context, PREFS).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        SecurePrefs.open(context, PREFS).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS).edit().clear().apply()
        // With the setting gone, sync stops a running service and resets the flag.
        sync(context)
    }

    fun canDraw(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun permissionIntent(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + context.packageName),
    )

    fun hasActiveVpn(context: Context): Boolean {
        val publicRunning = PublicVpnStateStore.read(context).running
        val nativeRunning = NativeVpnStateStore.read(context).running
        return publicRunning || nativeRunning
    }

    /**
     * setEnabled only writes the preference, so callers need sync after changing the setting, the
     * permission or the VPN state for the service to follow.
     */
    fun sync(context: Context) {
        val serviceIntent = Intent(context, TrafficOverlayService::class.java)
        val shouldRun = isEnabled(context) && canDraw(context) && hasActiveVpn(context)

        when {
            shouldRun && !serviceRunning -> {
                // Setting the flag before the start call keeps repeated syncs from sending another
                // start request while the service comes up.
                serviceRunning = true
                ContextCompat.startForegroundService(
                    context,
                    serviceIntent.setAction("ru.minovel.vpn.action.SHOW_TRAFFIC_OVERLAY"),
                )
            }

            !shouldRun && serviceRunning -> {
                serviceRunning = false
                context.stopService(serviceIntent.setAction("ru.minovel.vpn.action.STOP_TRAFFIC_OVERLAY"))
            }
        }
    }

    fun notifyServiceStarted() {
        serviceRunning = true
    }

    fun notifyServiceStopped() {
        serviceRunning = false
    }
}
