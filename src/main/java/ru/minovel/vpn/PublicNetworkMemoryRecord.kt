/*
 * Remembered route for one network key; updatedAt is epoch milliseconds.
 */
package ru.minovel.vpn

data class PublicNetworkMemoryRecord(
    val networkKey: String,
    val nodeId: Int,
    val mode: PublicRouteMode,
    val profile: PublicDpiProfile,
    val updatedAt: Long
)
