/*
 * Holds one reading of the private tunnel's backend and Android VPN status.
 */
package ru.minovel.vpn

data class NativeVpnRuntimeSnapshot(
    val backendRunning: Boolean,
    val androidVpnActive: Boolean,
    val activeNodeId: Int?,
    val activeNodeLabel: String?,
    val handshakeSeconds: Long?,
    val connected: Boolean,
)
