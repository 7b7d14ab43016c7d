/*
 * Immutable description of one node: identity, optional lifecycle state, transport, and separate
 * direct and relay endpoints and config JSON, all nullable.
 */
package ru.minovel.vpn

data class PublicNode(
    val nodeId: Int,
    val name: String,
    val country: String?,
    val label: String,
    val lifecycleState: String?,
    val transport: String,
    val uri: String?,
    val directEndpoint: PublicEndpoint?,
    val relayEndpoint: PublicEndpoint?,
    val relayUri: String?,
    val directConfigJson: String?,
    val relayConfigJson: String?,
)
