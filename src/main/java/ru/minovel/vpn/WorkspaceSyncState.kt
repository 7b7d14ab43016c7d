/*
 * Snapshot built by readState; zero timestamps mean nothing recorded yet.
 */
package ru.minovel.vpn

data class WorkspaceSyncState(
    val lastSuccessAtMillis: Long,
    val lastAttemptAtMillis: Long,
    val lastError: String?
)
