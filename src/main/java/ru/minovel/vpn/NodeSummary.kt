/*
 * Immutable node summary holding identity, location, lifecycle state, transports and a
 * corp-capable flag.
 */
package ru.minovel.vpn

data class NodeSummary(
    val nodeId: Int,
    val name: String,
    val country: String?,
    val hostname: String?,
    val lifecycleState: String?,
    val transports: List<String>,
    val corpCapable: Boolean
)
