/*
 * Stores three notification switches as booleans in a SecurePrefs file and returns them together
 * as NotificationPreferences. Each single-flag getter calls read, so every check reopens the store
 * and rebuilds the whole object. Each setter writes only its own key through a separate
 * asynchronous edit.
 */
package ru.minovel.vpn

import android.content.Context

object NotificationPreferencesStore {
    private const val PREFS_NAME = "minovel_notification_prefs"
    private const val KEY_CHAT_MESSAGES = "chat_messages"
    private const val KEY_APP_UPDATES = "app_updates"
    private const val KEY_VPN_ALERTS = "vpn_alerts"

    fun read(context: Context): NotificationPreferences {
        val prefs = SecurePrefs.open(context, PREFS_NAME)
        // A key that was never written reads as true, so every notification type is on until
        // turned off.
        return NotificationPreferences(
            chatMessagesEnabled = prefs.getBoolean(KEY_CHAT_MESSAGES, true),
            appUpdatesEnabled = prefs.getBoolean(KEY_APP_UPDATES, true),
            vpnAlertsEnabled = prefs.getBoolean(KEY_VPN_ALERTS, true)
        )
    }

    fun isChatMessagesEnabled(context: Context): Boolean = read(context).chatMessagesEnabled
    fun isAppUpdatesEnabled(context: Context): Boolean = read(context).appUpdatesEnabled
    fun isVpnAlertsEnabled(context: Context): Boolean = read(context).vpnAlertsEnabled

    fun setChatMessagesEnabled(context: Context, enabled: Boolean) {
        SecurePrefs.open(context, PREFS_NAME)
            .edit()
            .putBoolean(KEY_CHAT_MESSAGES, enabled)
            .apply()
    }

    fun setAppUpdatesEnabled(context: Context, enabled: Boolean) {
        SecurePrefs.open(context, PREFS_NAME)
            .edit()
            .putBoolean(KEY_APP_UPDATES, enabled)
            .apply()
    }

    fun setVpnAlertsEnabled(context: Context, enabled: Boolean) {
        SecurePrefs.open(context, PREFS_NAME)
            .edit()
            .putBoolean(KEY_VPN_ALERTS, enabled)
            .apply()
    }

    /**
     * This wipes every key in the file, so all three flags read as enabled again afterwards.
     */
    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS_NAME)
            .edit()
            .clear()
            .apply()
    }
}
