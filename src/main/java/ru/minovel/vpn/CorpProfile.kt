/*
 * Data class with value-based equality and copy, holding a profile's flag, transport, nullable URL
 * and DNS strings, and lists.
 */
package ru.minovel.vpn

data class CorpProfile(
    val enabled: Boolean,
    val transport: String,
    val subscriptionUrl: String?,
    val dnsVip: String?,
    val allowedIps: List<String>,
    val nodeLabels: List<String>,
    val nodes: List<CorpNode>,
)
