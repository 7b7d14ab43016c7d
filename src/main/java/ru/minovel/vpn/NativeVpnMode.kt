/*
 * Maps the only native tunnel mode to its string form; fromWireValue returns null otherwise.
 */
package ru.minovel.vpn

enum class NativeVpnMode(val wireValue: String) {
    PRIVATE("private"),
    ;

    companion object {
        fun fromWireValue(raw: String?): NativeVpnMode? =
            entries.firstOrNull { mode -> mode.wireValue == raw }
    }
}
