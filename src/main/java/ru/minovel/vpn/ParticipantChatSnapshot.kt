/*
 * One fetch result: room title, optional participant name, messages, and cursor.
 */
package ru.minovel.vpn

data class ParticipantChatSnapshot(
    val roomTitle: String,
    val participantDisplayName: String?,
    val messages: List<ParticipantChatMessage>,
    val latestId: Long,
)
