/*
 * Holds four status flags: running, connected, connecting and failed.
 */
package ru.minovel.vpn

data class PublicVpnServiceTruth(
  val running: Boolean,
  val connected: Boolean,
  val connecting: Boolean,
  val failed: Boolean
)
