package ru.minovel.vpn

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out one SharedPreferences per name: the encrypted store when it can be built, otherwise a
 * plain file under a separate name.
 */
object SecurePrefs {
    private const val MIGRATION_MARKER = "__secure_migrated__"
    private const val FALLBACK_SUFFIX = "__fallback"
    // The encrypted store keeps its keysets under this prefix in the same file as the legacy values.
    private const val KEYSET_KEY_PREFIX = "__androidx_security_crypto_encrypted_prefs_"

    private val cache = ConcurrentHashMap<String, SharedPreferences>()

    fun open(context: Context, prefsName: String): SharedPreferences {
        val appContext = context.applicationContext
        // The cache key is the name only, so a store that fell back stays the fallback until
        // clearCache runs.
        cache[prefsName]?.let { return it }
        val prefs = runCatching {
            openEncryptedPrefs(appContext, prefsName)
        }.getOrElse {
            // Fallback is kept in a separate file from the primary prefs.
            fallbackPrefs(appContext, prefsName)
        }
        // If two threads race, both may build a store, but every caller gets whichever was stored
        // first.
        return cache.putIfAbsent(prefsName, prefs) ?: prefs
    }

    /**
     * Builds the encrypted store anew on each call and skips the cache, so it can also run the
     * one-time migration.
     */
    fun status(context: Context, prefsName: String): SecurePrefsStatus {
        val result = runCatching {
            val prefs = openEncryptedPrefs(context, prefsName)
            SecurePrefsStatus(
                backend = "encrypted_shared_preferences",
                encrypted = true,
                migrated = prefs.getBoolean(MIGRATION_MARKER, false),
                error = null
            )
        }
        return result.getOrElse {
            SecurePrefsStatus(
                backend = "shared_preferences_isolated_fallback",
                encrypted = false,
                migrated = false,
                error = "${it.javaClass.simpleName}: ${it.message ?: "error"}"
            )
        }
    }

    private fun openEncryptedPrefs(context: Context, prefsName: String): SharedPreferences {
        val encrypted = createEncryptedPrefs(context, prefsName)
        // Probe the encrypted store before migrating.
        encrypted.contains(MIGRATION_MARKER)
        // Runs on every encrypted open; the marker check inside makes repeat calls a no-op.
        migratePlainPrefsIfNeeded(context, prefsName, encrypted)
        return encrypted
    }

    private fun createEncryptedPrefs(context: Context, prefsName: String): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            prefsName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun migratePlainPrefsIfNeeded(
        context: Context,
        prefsName: String,
        secure: SharedPreferences
    ): Boolean {
        // Once the marker is set, the legacy plain file is never read again.
        if (secure.getBoolean(MIGRATION_MARKER, false)) return false
        val legacy = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // The file is shared with the encrypted store, so its own keysets are not legacy values.
        val legacyAll = legacy.all.filterKeys { !it.startsWith(KEYSET_KEY_PREFIX) }
        val editor = secure.edit()
        // Only the listed value types are copied; anything else is skipped.
        legacyAll.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> {
                    // Set elements that are not String are dropped, so a mixed set arrives
                    // smaller.
                    val stringSet = value.filterIsInstance<String>().toSet()
                    editor.putStringSet(key, stringSet)
                }
            }
        }
        // The marker is written even when the legacy file was empty, so an empty file is not
        // re-read later.
        editor.putBoolean(MIGRATION_MARKER, true).apply()

        if (legacyAll.isNotEmpty()) {
            // The legacy values are removed only after they are queued into the secure editor; the
            // keysets and the encrypted entries stay. True means something was copied.
            legacy.edit().apply { legacyAll.keys.forEach { remove(it) } }.apply()
            return true
        }
        return false
    }

    private fun fallbackPrefs(context: Context, prefsName: String): SharedPreferences {
        // For example, "minovel_workspace" falls back to "minovel_workspace__fallback". The
        // migration source is never opened as the fallback.
        return context.getSharedPreferences("$prefsName$FALLBACK_SUFFIX", Context.MODE_PRIVATE)
    }

    /**
     * The next open rebuilds each store and retries encryption.
     */
    fun clearCache() {
        cache.clear()
    }
}
