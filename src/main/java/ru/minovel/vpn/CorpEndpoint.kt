/*
 * Host and port pair in which either part may be null.
 */
package ru.minovel.vpn

data class CorpEndpoint(
    val host: String?,
    val port: Int?,
)
