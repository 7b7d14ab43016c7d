/*
 * Immutable health sample: reachability, nullable latency, and a Long measurement time.
 */
package ru.minovel.vpn

data class PublicNodeHealth(
    val latencyMs: Int?,
    val reachable: Boolean,
    val measuredAt: Long,
)
