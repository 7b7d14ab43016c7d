/*
 * Holds a workspace's auto-entered service, private autostart flag and embedded readiness flags.
 */
package ru.minovel.vpn

data class WorkspaceDefaults(
    val autoEnterService: String?,
    val autoStartPrivate: Boolean,
    val embeddedPublicReady: Boolean,
    val embeddedPrivateReady: Boolean,
)
