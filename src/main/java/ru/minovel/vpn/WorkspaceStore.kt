/*
 * Keeps a list of saved workspaces, each a bootstrap URL with its raw bootstrap JSON and client
 * details, as a JSON array in SharedPreferences opened through SecurePrefs. Two more keys mark the
 * active workspace by its URL and mirror its raw JSON. Every read goes through
 * readStoredWithMigration, which turns the older single-workspace keys into a one-entry list if
 * the list is empty. The active flag is not stored per entry. It is worked out on each read by
 * comparing an entry's URL with the active-URL key, so save, setActive and remove must keep both
 * keys in step with the list.
 */
package ru.minovel.vpn

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object WorkspaceStore {
    private const val PREFS_NAME = "minovel_workspace"
    private const val PREF_BOOTSTRAP_URL = "bootstrap_url"
    private const val PREF_BOOTSTRAP_JSON = "bootstrap_json"
    private const val PREF_SAVED_WORKSPACES = "saved_workspaces_v1"
    /**
     * Applied only in save. An entry with the oldest updatedAtMillis is dropped once a save pushes
     * the list past 12.
     */
    private const val MAX_WORKSPACES = 12

    fun list(context: Context): List<SavedWorkspace> {
        val prefs = prefs(context)
        // Empty when nothing is active, and deserialize skips blank URLs, so no entry can match
        // and none is flagged active.
        val activeBootstrapUrl = prefs.getString(PREF_BOOTSTRAP_URL, "").orEmpty()
        val workspaces = readStoredWithMigration(prefs)
        return workspaces
            .sortedByDescending { it.updatedAtMillis }
            .map { stored -> stored.toSaved(isActive = stored.bootstrapUrl == activeBootstrapUrl) }
    }

    fun activeWorkspace(context: Context): SavedWorkspace? {
        // Falls back to the most recently updated entry when the active URL matches nothing. Each
        // list call reads preferences again.
        return list(context).firstOrNull { it.isActive } ?: list(context).firstOrNull()
    }

    fun save(context: Context, envelope: BootstrapEnvelope) {
        val prefs = prefs(context)
        val workspaces = readStoredWithMigration(prefs).toMutableList()
        // Drops any entry with the same URL, so saving an existing workspace replaces it. Because
        // its new timestamp is now, it moves to the front.
        workspaces.removeAll { it.bootstrapUrl == envelope.resolvedUrl }
        workspaces += StoredWorkspace(
            bootstrapUrl = envelope.resolvedUrl,
            rawJson = envelope.rawJson,
            clientId = envelope.payload.client.id,
            clientName = envelope.payload.client.displayName ?: envelope.payload.client.name,
            clientSlug = envelope.payload.client.slug,
            appStartUrl = envelope.payload.appStartUrl,
            updatedAtMillis = System.currentTimeMillis(),
        )
        // With 12 stored and a new URL saved, there are 13 entries and the oldest is cut. The new
        // entry is newest, so it always survives, and it becomes active below.
        val normalized = workspaces
            .sortedByDescending { it.updatedAtMillis }
            .take(MAX_WORKSPACES)
        prefs.edit()
            .putString(PREF_SAVED_WORKSPACES, serialize(normalized))
            .putString(PREF_BOOTSTRAP_URL, envelope.resolvedUrl)
            .putString(PREF_BOOTSTRAP_JSON, envelope.rawJson)
            .apply()
    }

    /**
     * An unknown URL leaves the active keys unchanged and returns null. Timestamps are not
     * touched, so list order stays the same.
     */
    fun setActive(context: Context, bootstrapUrl: String): SavedWorkspace? {
        val prefs = prefs(context)
        val workspace = readStoredWithMigration(prefs).firstOrNull { it.bootstrapUrl == bootstrapUrl }
        prefs.edit().apply {
            if (workspace != null) {
                putString(PREF_BOOTSTRAP_URL, workspace.bootstrapUrl)
                putString(PREF_BOOTSTRAP_JSON, workspace.rawJson)
            }
            apply()
        }
        return workspace?.toSaved(isActive = true)
    }

    fun remove(context: Context, bootstrapUrl: String): SavedWorkspace? {
        val prefs = prefs(context)
        val activeBootstrapUrl = prefs.getString(PREF_BOOTSTRAP_URL, "").orEmpty()
        val remaining = readStoredWithMigration(prefs).filterNot { it.bootstrapUrl == bootstrapUrl }
            .sortedByDescending { it.updatedAtMillis }
        // Removing the active workspace promotes the newest remaining one. Otherwise the current
        // active entry is kept if it is still listed. For example, with A active, removing B keeps
        // A, while removing A picks the newest of the rest.
        val nextActive = if (activeBootstrapUrl == bootstrapUrl) remaining.firstOrNull() else remaining.firstOrNull { it.bootstrapUrl == activeBootstrapUrl }
        prefs.edit().apply {
            putString(PREF_SAVED_WORKSPACES, serialize(remaining))
            if (nextActive != null) {
                putString(PREF_BOOTSTRAP_URL, nextActive.bootstrapUrl)
                putString(PREF_BOOTSTRAP_JSON, nextActive.rawJson)
            } else {
                // Clearing these keys stops readStoredWithMigration from rebuilding the removed
                // workspace from the legacy keys once the list is empty.
                remove(PREF_BOOTSTRAP_URL)
                remove(PREF_BOOTSTRAP_JSON)
            }
            apply()
        }
        return nextActive?.toSaved(isActive = true)
    }

    fun cachedPayload(context: Context, bootstrapUrl: String): BootstrapPayload? {
        val workspace = list(context).firstOrNull { it.bootstrapUrl == bootstrapUrl } ?: return null
        // A stored JSON that no longer parses yields null instead of throwing.
        return runCatching { BootstrapParser.parse(workspace.rawJson) }.getOrNull()
    }

    fun clear(context: Context) {
        // Wipes every key in this preferences file: the list and both active-workspace keys.
        prefs(context).edit().clear().apply()
    }

    fun contains(context: Context, bootstrapUrl: String): Boolean {
        return readStoredWithMigration(prefs(context)).any { it.bootstrapUrl == bootstrapUrl }
    }

    private fun prefs(context: Context): SharedPreferences {
        return SecurePrefs.open(context, PREFS_NAME)
    }

    private fun readStoredWithMigration(prefs: SharedPreferences): List<StoredWorkspace> {
        val stored = deserialize(prefs.getString(PREF_SAVED_WORKSPACES, "").orEmpty())
        // The legacy keys are read only when the list is empty, missing or unreadable.
        if (stored.isNotEmpty()) return stored

        // Fall back to the single legacy workspace and persist it in the list format.
        val legacyBootstrapUrl = prefs.getString(PREF_BOOTSTRAP_URL, "").orEmpty()
        val legacyRawJson = prefs.getString(PREF_BOOTSTRAP_JSON, "").orEmpty()
        // Both legacy values are needed, and a blank in either means there is nothing to migrate.
        if (legacyBootstrapUrl.isBlank() || legacyRawJson.isBlank()) return emptyList()

        val migrated = runCatching { BootstrapParser.parse(legacyRawJson) }
            .mapCatching { payload ->
                listOf(
                    StoredWorkspace(
                        bootstrapUrl = legacyBootstrapUrl,
                        rawJson = legacyRawJson,
                        clientId = payload.client.id,
                        clientName = payload.client.displayName ?: payload.client.name,
                        clientSlug = payload.client.slug,
                        appStartUrl = payload.appStartUrl,
                        updatedAtMillis = System.currentTimeMillis(),
                    )
                )
            }
            .getOrElse {
                // If the legacy JSON fails to parse, the workspace is still kept, with its URL as
                // the display name and no client data.
                listOf(
                    StoredWorkspace(
                        bootstrapUrl = legacyBootstrapUrl,
                        rawJson = legacyRawJson,
                        clientId = null,
                        clientName = legacyBootstrapUrl,
                        clientSlug = null,
                        appStartUrl = null,
                        updatedAtMillis = System.currentTimeMillis(),
                    )
                )
            }

        // Writing the list back means later reads take the fast path above. The migrated entry's
        // timestamp is the time of migration.
        prefs.edit().putString(PREF_SAVED_WORKSPACES, serialize(migrated)).apply()
        return migrated
    }

    private fun serialize(items: List<StoredWorkspace>): String {
        val array = JSONArray()
        items.forEach { item ->
            val entry = JSONObject()
            entry.put("bootstrap_url", item.bootstrapUrl)
            entry.put("raw_json", item.rawJson)
            // org.json drops a key when given null, so null fields are absent in the stored JSON.
            // deserialize turns the missing key back into null.
            entry.put("client_id", item.clientId)
            entry.put("client_name", item.clientName)
            entry.put("client_slug", item.clientSlug)
            entry.put("app_start_url", item.appStartUrl)
            entry.put("updated_at_millis", item.updatedAtMillis)
            array.put(entry)
        }
        return array.toString()
    }

    private fun deserialize(raw: String): List<StoredWorkspace> {
        if (raw.isBlank()) return emptyList()
        // Any parse error in the array yields an empty list, which sends the caller to the legacy
        // fallback.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Skips non-object elements and entries lacking a URL or raw JSON.
                    val obj = array.optJSONObject(index) ?: continue
                    val bootstrapUrl = obj.optString("bootstrap_url").orEmpty()
                    val rawJson = obj.optString("raw_json").orEmpty()
                    if (bootstrapUrl.isBlank() || rawJson.isBlank()) continue
                    add(
                        StoredWorkspace(
                            bootstrapUrl = bootstrapUrl,
                            rawJson = rawJson,
                            clientId = if (obj.has("client_id") && !obj.isNull("client_id")) obj.optInt("client_id") else null,
                            clientName = obj.optString("client_name").ifBlank { bootstrapUrl },
                            clientSlug = obj.optString("client_slug").takeIf { it.isNotBlank() },
                            appStartUrl = obj.optString("app_start_url").takeIf { it.isNotBlank() },
                            updatedAtMillis = obj.optLong("updated_at_millis", 0L),
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The persisted form of a workspace. toSaved adds the isActive flag, which callers compute
     * from the active-URL key at read time.
     */
    private data class StoredWorkspace(
        val bootstrapUrl: String,
        val rawJson: String,
        val clientId: Int?,
        val clientName: String,
        val clientSlug: String?,
        val appStartUrl: String?,
        val updatedAtMillis: Long,
    ) {
        fun toSaved(isActive: Boolean): SavedWorkspace {
            return SavedWorkspace(
                bootstrapUrl = bootstrapUrl,
                rawJson = rawJson,
                clientId = clientId,
                clientName = clientName,
                clientSlug = clientSlug,
                appStartUrl = appStartUrl,
                updatedAtMillis = updatedAtMillis,
                isActive = isActive,
            )
        }
    }
}
