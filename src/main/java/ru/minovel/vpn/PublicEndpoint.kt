package ru.minovel.vpn

/**
 * Connection parameters of a public endpoint.
 */
data class PublicEndpoint(
    val host: String?,
    val port: Int?,
    val sni: String?,
    val publicKey: String?,
    val shortId: String?,
    val fingerprint: String?,
    val flow: String?,
    val security: String?,
    val type: String?,
)
