/*
 * Keeps a parsed BootstrapPayload together with its resolved URL and raw JSON.
 */
package ru.minovel.vpn

data class BootstrapEnvelope(
    val resolvedUrl: String,
    val rawJson: String,
    val payload: BootstrapPayload,
)
