package ru.minovel.vpn

/**
 * Client-side local DPI mitigation level.
 *
 *  * [NORMAL]     — baseline level. Used when nothing is stored.
 *  * [STABLE]     — first escalation step.
 *  * [AGGRESSIVE] — most aggressive level.
 *
 * [wireValue] is the string persisted in SecurePrefs. The enum constant name
 * and the wire value are kept separate so constants can be renamed in code
 * without breaking persisted preferences.
 */
enum class PublicDpiProfile(val wireValue: String) {
    /**
     * Wire strings are persisted, so changing one makes stored values unknown and they load as
     * NORMAL.
     */
    NORMAL("normal"),
    STABLE("stable"),
    AGGRESSIVE("aggressive");

    /**
     * Return the next profile in the escalation ladder, or null if this is
     * already the most aggressive level.
     */
    fun next(): PublicDpiProfile? = when (this) {
        NORMAL -> STABLE
        STABLE -> AGGRESSIVE
        // Null ends the ladder, so escalation stops at AGGRESSIVE.
        AGGRESSIVE -> null
    }

    /**
     * Matching is exact and case-sensitive.
     */
    companion object {
        /** Returns null when the persisted value is missing or unknown. */
        fun fromWireValue(raw: String?): PublicDpiProfile? =
            entries.firstOrNull { it.wireValue == raw }
    }
}
