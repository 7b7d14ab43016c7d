/*
 * Connect modes, each paired with the string used for it on the wire.
 */
package ru.minovel.vpn

enum class BootstrapConnectMode(val wireValue: String) {
    PUBLIC("public"),
    PRIVATE("private"),
    DUAL("dual");

    companion object {
        /**
         * The match is exact and case-sensitive, so null or unknown text yields null.
         */
        fun fromWireValue(raw: String?): BootstrapConnectMode? = entries.firstOrNull { it.wireValue == raw }
    }
}
