/*
 * Push settings: an enabled flag, provider names, and optional register and unregister URLs.
 */
package ru.minovel.vpn

data class PushConfig(
  val enabled: Boolean,
  val providers: List<String>,
  val registerUrl: String?,
  val unregisterUrl: String?
)
