/*
 * A saved workspace; PushRegistrationManager parses its rawJson as bootstrap JSON when
 * unregistering.
 */
package ru.minovel.vpn

data class SavedWorkspace(
    val bootstrapUrl: String,
    val rawJson: String,
    val clientId: Int?,
    val clientName: String,
    val clientSlug: String?,
    val appStartUrl: String?,
    val updatedAtMillis: Long,
    val isActive: Boolean,
)
