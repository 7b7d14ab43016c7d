package ru.minovel.vpn

import android.content.Context

/**
 * SecurePrefs-backed store for the DPI-profile choice of the public
 * build. Missing or unknown values resolve to [PublicDpiProfile.NORMAL].
 */
object PublicDpiProfileManager {

    /**
     * Prefs file and key names are persisted, so renaming them loses stored choices.
     */
    private const val PREFS = "minovel_public_dpi_profile"
    private const val KEY_PROFILE = "profile"
    private const val KEY_SOURCE = "source"

    enum class Source(val wireValue: String) {
        AUTO("auto"),
        MANUAL("manual");

        companion object {
            fun fromWireValue(raw: String?): Source? =
                entries.firstOrNull { it.wireValue == raw }
        }
    }

    fun current(context: Context): PublicDpiProfile =
        PublicDpiProfile.fromWireValue(
            SecurePrefs.open(context, PREFS).getString(KEY_PROFILE, null),
        ) ?: PublicDpiProfile.NORMAL

    fun source(context: Context): Source {
        val prefs = SecurePrefs.open(context, PREFS)
        val explicit = Source.fromWireValue(prefs.getString(KEY_SOURCE, null))
        if (explicit != null) return explicit

        // Reached only when the source key is missing or unrecognized, so the stored profile
        // decides.
        val legacyProfile = PublicDpiProfile.fromWireValue(prefs.getString(KEY_PROFILE, null))
        return if (legacyProfile == null || legacyProfile == PublicDpiProfile.NORMAL) {
            Source.AUTO
        } else {
            // Treat old non-normal stored values as explicit user/admin input.
            Source.MANUAL
        }
    }

    fun isManual(context: Context): Boolean = source(context) == Source.MANUAL

    /** User-selected/manual local DPI level. */
    fun set(context: Context, profile: PublicDpiProfile) {
        // Any explicit choice, even NORMAL, is stored as MANUAL and blocks setAuto until clear.
        SecurePrefs.open(context, PREFS)
            .edit()
            .putString(KEY_PROFILE, profile.wireValue)
            .putString(KEY_SOURCE, Source.MANUAL.wireValue)
            .apply()
    }

    /**
     * Auto-recovery level update. Manual mode is authoritative and no-op here.
     *
     * Returns true only when the auto profile was actually changed.
     */
    fun setAuto(context: Context, profile: PublicDpiProfile): Boolean {
        // Checked before writing so recovery never overwrites a manual choice.
        if (isManual(context)) return false
        SecurePrefs.open(context, PREFS)
            .edit()
            .putString(KEY_PROFILE, profile.wireValue)
            .putString(KEY_SOURCE, Source.AUTO.wireValue)
            .apply()
        return true
    }

    /** Removes the stored choice. Missing profile resolves to NORMAL as auto. */
    fun clear(context: Context) {
        // Dropping both keys makes source fall back to AUTO and profile to NORMAL, so setAuto
        // works again.
        SecurePrefs.open(context, PREFS).edit().clear().apply()
    }
}
