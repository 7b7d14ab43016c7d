/*
 * Snapshot of the chat sync preferences, where timestamps are epoch milliseconds and 0 means
 * never.
 */
package ru.minovel.vpn

data class ChatSyncState(
    val initialized: Boolean,
    val apiUrl: String?,
    val lastSeenMessageId: Long,
    val roomTitle: String?,
    val lastAttemptAtMillis: Long,
    val lastSuccessAtMillis: Long,
    val lastError: String?,
)
