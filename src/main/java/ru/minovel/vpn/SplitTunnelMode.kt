/*
 * Maps split-tunnel modes to their stored strings; null or unknown strings decode to ALL.
 */
package ru.minovel.vpn

enum class SplitTunnelMode(val wireValue: String) {
    ALL("all"),
    ONLY_SELECTED("only_selected"),
    EXCLUDE_SELECTED("exclude_selected");

    companion object {
        fun fromWireValue(raw: String?): SplitTunnelMode =
            entries.firstOrNull { it.wireValue == raw } ?: ALL
    }
}
