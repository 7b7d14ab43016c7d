/*
 * Holds one service entry as an immutable value, with nullable fields for details that may be
 * absent.
 */
package ru.minovel.vpn

/**
 * As a data class, equality and hashing compare all thirteen properties, and copy() changes
 * selected ones.
 */
data class AppService(
    val id: String,
    val title: String,
    val kind: String,
    val url: String,
    val description: String?,
    val primary: Boolean,
    val surface: String?,
    val category: String?,
    val filename: String?,
    val sizeBytes: Long?,
    val sha256: String?,
    val updatedAt: String?,
    val updatedAtUnix: Long?
)
