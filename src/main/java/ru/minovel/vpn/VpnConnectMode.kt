package ru.minovel.vpn

enum class VpnConnectMode(val wireValue: String) {
    PUBLIC("public"),
    PRIVATE("private");

    companion object {
        fun fromWireValue(raw: String?): VpnConnectMode? = entries.firstOrNull { it.wireValue == raw }
    }
}
