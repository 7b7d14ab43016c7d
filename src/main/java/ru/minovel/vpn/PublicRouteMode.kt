/*
 * Route choices, each tied to the exact lowercase string used on the wire.
 */
package ru.minovel.vpn

enum class PublicRouteMode(val wireValue: String) {
    DIRECT("direct"),
    RELAY("relay");

    companion object {
        /**
         * The match is exact and case-sensitive, so null or unknown strings give null.
         */
        fun fromWireValue(raw: String?): PublicRouteMode? =
            entries.firstOrNull { it.wireValue == raw }
    }
}
