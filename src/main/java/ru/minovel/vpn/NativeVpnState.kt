/*
 * Holds the private tunnel's running flag, mode, message and update time.
 */
package ru.minovel.vpn

data class NativeVpnState(
    val running: Boolean,
    val mode: NativeVpnMode?,
    val message: String?,
    val updatedAt: Long,
)
