/*
 * Holds three on/off switches for chat, app-update and VPN-alert notifications.
 */
package ru.minovel.vpn

data class NotificationPreferences(
    val chatMessagesEnabled: Boolean,
    val appUpdatesEnabled: Boolean,
    val vpnAlertsEnabled: Boolean
)
