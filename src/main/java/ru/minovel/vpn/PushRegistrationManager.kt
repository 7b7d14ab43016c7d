/*
 * Tracks whether this device is registered with a server for periodic-sync push delivery, and
 * keeps the outcome in a preferences store opened through SecurePrefs. refreshRegistration and
 * unregisterActive both queue their work on one single-thread executor, so a register job and an
 * unregister job run one at a time, in the order they were submitted. Each posts a JSON body to a
 * URL taken from a bootstrap payload and then records the result in the store. readState reads
 * that store into a PushRegistrationState, and clear resets it but leaves the installation id in
 * place.
 */
package ru.minovel.vpn

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

object PushRegistrationManager {
    private const val PREFS_NAME = "minovel_push_registration"
    private const val KEY_DELIVERY_MODE = "delivery_mode"
    private const val KEY_PROVIDER = "provider"
    private const val KEY_REGISTERED = "registered"
    private const val KEY_LAST_REGISTER_AT = "last_register_at"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_REGISTER_URL = "register_url"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val DEFAULT_TIMEOUT_MS = 8_000
    /**
     * A single worker thread, so queued register and unregister jobs never overlap and run in call
     * order.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * Missing keys fall back to defaults: "local_periodic_sync" mode, no provider, not registered
     * and time 0.
     */
    fun readState(context: Context): PushRegistrationState {
        val prefs = SecurePrefs.open(context, PREFS_NAME)
        return PushRegistrationState(
            deliveryMode = prefs.getString(KEY_DELIVERY_MODE, "local_periodic_sync") ?: "local_periodic_sync",
            provider = prefs.getString(KEY_PROVIDER, null),
            registered = prefs.getBoolean(KEY_REGISTERED, false),
            lastRegisterAtMillis = prefs.getLong(KEY_LAST_REGISTER_AT, 0L),
            lastError = prefs.getString(KEY_LAST_ERROR, null),
            registerUrl = prefs.getString(KEY_REGISTER_URL, null),
        )
    }

    /**
     * Returns at once; the result only reaches the store, and readState sees it once the queued
     * job has finished.
     */
    fun refreshRegistration(context: Context, payload: BootstrapPayload?) {
        val appContext = context.applicationContext
        ioExecutor.execute {
            val registerUrl = payload?.push?.registerUrl?.trim().orEmpty()
            val tokenOrSlug = extractTokenOrSlug(payload)
            val prefs = SecurePrefs.open(appContext, PREFS_NAME)
            // A request needs both a URL and a token or slug; without them nothing is sent and
            // "push_register_url_missing" is recorded, keeping the URL if it was non-blank.
            if (registerUrl.isBlank() || tokenOrSlug.isNullOrBlank()) {
                prefs.edit()
                    .putString(KEY_DELIVERY_MODE, "local_periodic_sync")
                    .putString(KEY_PROVIDER, null)
                    .putBoolean(KEY_REGISTERED, false)
                    .putString(KEY_REGISTER_URL, registerUrl.ifBlank { null })
                    .putString(KEY_LAST_ERROR, "push_register_url_missing")
                    .apply()
                return@execute
            }

            // Sent as device_token, so the server gets the same value on every registration from
            // this install.
            val installationId = installationId(appContext)
            val buildInfo = AppBuildInfo.installed(appContext)
            val body = JSONObject().apply {
                put("token_or_slug", tokenOrSlug)
                put("provider", "local_periodic_sync")
                put("device_token", installationId)
                put("package_name", appContext.packageName)
                put("app_version", buildInfo.versionName)
                // trim drops the stray space left when one of the two Build values is empty.
                put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                put("os_version", "Android ${Build.VERSION.RELEASE}")
                put("device_id", Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty())
            }.toString()

            // Any exception, such as a malformed URL, a timeout or an I/O error, becomes false
            // just like a non-2xx status; a 404 and a refused connection both store
            // registered=false with "register_failed".
            val ok = runCatching {
                val connection = (URL(registerUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = DEFAULT_TIMEOUT_MS
                    readTimeout = DEFAULT_TIMEOUT_MS
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(body)
                    }
                    // Reading responseCode sends the request and waits for the status; only
                    // 200..299 counts as success.
                    connection.responseCode in 200..299
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(false)

            // The attempt time and URL are stored whether or not the request succeeded.
            prefs.edit()
                .putString(KEY_DELIVERY_MODE, "local_periodic_sync")
                .putString(KEY_PROVIDER, "local_periodic_sync")
                .putBoolean(KEY_REGISTERED, ok)
                .putLong(KEY_LAST_REGISTER_AT, System.currentTimeMillis())
                .putString(KEY_REGISTER_URL, registerUrl)
                .putString(KEY_LAST_ERROR, if (ok) null else "register_failed")
                .apply()
        }
    }

    /**
     * State and workspace are captured on the caller's thread; the request and the clear run later
     * on the worker.
     */
    fun unregisterActive(context: Context) {
        val appContext = context.applicationContext
        // Read before returning, so a caller may clear the push state and workspace right after.
        val state = readState(appContext)
        val workspace = WorkspaceStore.activeWorkspace(appContext)
        ioExecutor.execute {
            // The unregister URL and token come from the stored raw bootstrap JSON; a blank or
            // unparsable document gives null and skips the request.
            val payload = workspace?.rawJson?.takeIf { it.isNotBlank() }?.let {
                runCatching { BootstrapParser.parse(it) }.getOrNull()
            }
            val unregisterUrl = payload?.push?.unregisterUrl?.trim().orEmpty()
            val tokenOrSlug = extractTokenOrSlug(payload)
            // Sends only if a provider was recorded, so after clear or a missing-URL refresh
            // (provider null) no request is made.
            if (!state.provider.isNullOrBlank() && unregisterUrl.isNotBlank() && !tokenOrSlug.isNullOrBlank()) {
                val body = JSONObject().apply {
                    put("token_or_slug", tokenOrSlug)
                    put("provider", state.provider)
                    put("device_token", installationId(appContext))
                }.toString()
                // The status code is read but not checked and failures are swallowed; clear runs
                // afterwards either way.
                runCatching {
                    val connection = (URL(unregisterUrl).openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = DEFAULT_TIMEOUT_MS
                        readTimeout = DEFAULT_TIMEOUT_MS
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Accept", "application/json")
                    }
                    try {
                        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                            writer.write(body)
                        }
                        connection.responseCode
                    } finally {
                        connection.disconnect()
                    }
                }
            }
            clear(appContext)
        }
    }

    /**
     * Resets every field to readState's defaults except the installation id; apply writes
     * asynchronously.
     */
    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS_NAME).edit()
            .putString(KEY_DELIVERY_MODE, "local_periodic_sync")
            .putString(KEY_PROVIDER, null)
            .putBoolean(KEY_REGISTERED, false)
            .putLong(KEY_LAST_REGISTER_AT, 0L)
            .putString(KEY_LAST_ERROR, null)
            .putString(KEY_REGISTER_URL, null)
            .apply()
    }

    // Last path segment of the bootstrap URL, falling back to the client slug.
    private fun extractTokenOrSlug(payload: BootstrapPayload?): String? {
        val bootstrapToken = payload?.appBootstrapUrl?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { url ->
            runCatching { java.net.URL(url).path.substringAfterLast('/').trim() }.getOrNull()
        }
        if (!bootstrapToken.isNullOrBlank()) return bootstrapToken
        return payload?.client?.slug?.takeIf { it.isNotBlank() }
    }

    /**
     * Created lazily on first use and kept in the same store; clear does not remove it.
     */
    private fun installationId(context: Context): String {
        val prefs = SecurePrefs.open(context, PREFS_NAME)
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)
        if (!existing.isNullOrBlank()) return existing
        // Both callers run inside ioExecutor jobs, so two threads cannot create different ids at
        // the same moment.
        val created = UUID.randomUUID().toString().lowercase()
        prefs.edit().putString(KEY_INSTALLATION_ID, created).apply()
        return created
    }
}
