package ru.minovel.vpn

data class TunnelAppInfo(
    val packageName: String,
    val label: String,
    val hasLauncher: Boolean,
    val isSystem: Boolean,
)
