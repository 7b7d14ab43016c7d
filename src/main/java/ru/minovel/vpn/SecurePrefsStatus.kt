/*
 * Reports which preference backend opened, whether it is encrypted and migrated, and any error.
 */
package ru.minovel.vpn

data class SecurePrefsStatus(
    val backend: String,
    val encrypted: Boolean,
    val migrated: Boolean,
    val error: String?
)
