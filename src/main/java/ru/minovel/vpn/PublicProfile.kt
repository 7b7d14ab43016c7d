/*
 * Immutable profile holding an enabled flag, transport, optional subscription URL, node labels and
 * nodes.
 */
package ru.minovel.vpn

data class PublicProfile(
    val enabled: Boolean,
    val transport: String,
    val subscriptionUrl: String?,
    val nodeLabels: List<String>,
    val nodes: List<PublicNode>,
)
