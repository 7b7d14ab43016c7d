/*
 * Holds a client's numeric id, its name and an optional display name and slug.
 */
package ru.minovel.vpn

data class BootstrapClient(
    val id: Int,
    val name: String,
    val displayName: String?,
    val slug: String?,
)
