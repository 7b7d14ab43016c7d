/*
 * Point-in-time view that joins the V2Ray library's connection and core states with Android VPN
 * status, the active node and route mode, status flags, the last start stage, the last error and
 * the core version.
 */
package ru.minovel.vpn

import dev.dev7.lib.v2ray.utils.V2rayConstants

data class PublicVpnRuntimeSnapshot(
  val connectionState: V2rayConstants.CONNECTION_STATES,
  val coreState: V2rayConstants.CORE_STATES,
  val androidVpnActive: Boolean,
  val activeNodeId: Int?,
  val activeNodeLabel: String?,
  val activeMode: PublicRouteMode?,
  val running: Boolean,
  val connected: Boolean,
  val connecting: Boolean,
  val failed: Boolean,
  val lastStartStage: String?,
  val lastError: String?,
  val lastEventAt: Long,
  val coreVersion: String?
)
