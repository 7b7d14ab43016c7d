/*
 * Pairs a split-tunneling mode with the package names it applies to.
 */
package ru.minovel.vpn

data class SplitTunnelPolicy(
    val mode: SplitTunnelMode,
    val packages: Set<String>,
)
