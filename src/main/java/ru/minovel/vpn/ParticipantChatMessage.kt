/*
 * One chat message; mine chooses which side the adapter places it.
 */
package ru.minovel.vpn

data class ParticipantChatMessage(
    val id: Long,
    val senderClientId: Int?,
    val senderDisplayName: String,
    val text: String,
    val sentAt: String,
    val mine: Boolean
)
