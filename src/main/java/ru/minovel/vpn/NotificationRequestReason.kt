/*
 * Enumerates two reasons, PUBLIC_VPN and SETTINGS, for a notification request.
 */
package ru.minovel.vpn

enum class NotificationRequestReason {
    PUBLIC_VPN,
    SETTINGS
}
