/*
 * VPN state that PublicVpnStateStore saves and restores: the node, route mode, message, probe
 * latency and dataplane result, and two timestamps.
 */
package ru.minovel.vpn

data class PublicVpnState(
  val running: Boolean,
  val nodeId: Int?,
  val nodeLabel: String?,
  val mode: PublicRouteMode?,
  val message: String?,
  val latencyMs: Long?,
  val dataplaneOk: Boolean,
  val lastProbeAt: Long,
  val updatedAt: Long
)
