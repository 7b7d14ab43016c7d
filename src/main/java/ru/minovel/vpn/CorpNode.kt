/*
 * Immutable node record in which every field except nodeId, name, label, transport and allowedIps
 * may be null.
 */
package ru.minovel.vpn

data class CorpNode(
    val nodeId: Int,
    val name: String,
    val country: String?,
    val label: String,
    val lifecycleState: String?,
    val transport: String,
    val uri: String?,
    val configB64: String?,
    val configIni: String?,
    val endpoint: CorpEndpoint?,
    val dnsVip: String?,
    val allowedIps: List<String>,
)
