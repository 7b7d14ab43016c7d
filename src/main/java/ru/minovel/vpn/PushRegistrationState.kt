/*
 * Snapshot of the stored push registration, filled by PushRegistrationManager.readState.
 */
package ru.minovel.vpn

data class PushRegistrationState(
    val deliveryMode: String,
    val provider: String?,
    val registered: Boolean,
    val lastRegisterAtMillis: Long,
    val lastError: String?,
    val registerUrl: String?,
)
