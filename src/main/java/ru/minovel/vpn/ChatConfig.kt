/*
 * Holds the chat settings that ChatEndpointResolver derives from a bootstrap payload.
 */
package ru.minovel.vpn

data class ChatConfig(
  val enabled: Boolean,
  val title: String?,
  val homeUrl: String?,
  val sessionBootstrapUrl: String?,
  val apiUrl: String?,
  val pushEnabled: Boolean,
  val pushProviders: List<String>
)
