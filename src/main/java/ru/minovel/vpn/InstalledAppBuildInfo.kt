/*
 * Holds the installed app's version name, version code and last-update time in milliseconds.
 */
package ru.minovel.vpn

data class InstalledAppBuildInfo(
    val versionName: String,
    val versionCode: Long,
    val updatedAtMillis: Long
)
