/*
 * Builds a one-shot diagnostics report for the app. collect reads the cached bootstrap payload and
 * the saved state of many subsystems, then probes between two and four HTTP endpoints with
 * blocking calls. It returns both a pretty-printed JSON report and a short Russian text summary.
 * The probe URLs come from an effective service list that merges payload services with two
 * built-in defaults, and findServiceUrl picks from that list. The object keeps no mutable state,
 * so each call re-reads everything and repeats every network probe.
 */
package ru.minovel.vpn

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.provider.Settings

import dev.dev7.lib.v2ray.utils.RuntimeLogJournal

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

object WorkspaceDiagnosticsManager {
    /**
     * Fallback URLs, used only when the payload has no usable service with the ids android_apk or
     * vpn_landing.
     */
    private const val DEFAULT_ANDROID_APK_URL = "https://vpn.portal.example/client.apk"
    private const val DEFAULT_VPN_LANDING_URL = "https://vpn.portal.example"
    /**
     * Secure preference store holding the stored bootstrap URL and the raw cached bootstrap JSON
     * read by collect.
     */
    private const val WORKSPACE_PREFS = "minovel_workspace"
    private const val PREF_BOOTSTRAP_URL = "bootstrap_url"
    private const val PREF_BOOTSTRAP_JSON = "bootstrap_json"

    /**
     * checkTotal counts only the probes that actually ran, because blank URLs are skipped.
     * failedChecks is the subset whose entry has ok=false.
     */
    data class DiagnosticsResult(
        val summary: String,
        val prettyJson: String,
        val supportUrl: String?,
        val checkTotal: Int,
        val failedChecks: Int
    )

    /**
     * Blocks on network I/O: each probe can wait for its 5 s connect and 7 s read timeouts, so
     * callers should expect delays of several seconds.
     */
    fun collect(context: Context): DiagnosticsResult {
        val prefs = SecurePrefs.open(context, WORKSPACE_PREFS)
        /**
         * A missing preference becomes "" and surrounding whitespace is removed, so a
         * whitespace-only value counts as no stored URL.
         */
        val bootstrapUrl = prefs.getString(PREF_BOOTSTRAP_URL, "").orEmpty().trim()
        val bootstrapJson = prefs.getString(PREF_BOOTSTRAP_JSON, "").orEmpty()
        /**
         * A blank or unparsable cache yields a null payload. Every payload-derived field below
         * then falls back to 0, "" or false, and workspace.cached reports false.
         */
        val payload = bootstrapJson.takeIf { it.isNotBlank() }?.let { cached ->
            runCatching { BootstrapParser.parse(cached) }.getOrNull()
        }
        /**
         * Each status reports the backend, encryption and migration state of one named preference
         * store; the report copies these into the matching sections.
         */
        val workspaceStorage = SecurePrefs.status(context, WORKSPACE_PREFS)
        val securityStorage = SecurePrefs.status(context, "minovel_app_security")
        val updaterStorage = SecurePrefs.status(context, "minovel_updater")
        val nativeVpnStorage = SecurePrefs.status(context, "minovel_native_vpn")
        val publicVpnStorage = SecurePrefs.status(context, "minovel_public_vpn")
        val workspaceSyncStorage = SecurePrefs.status(context, "minovel_workspace_sync")
        val publicAccessStorage = SecurePrefs.status(context, "minovel_public_access")
        val overlayStorage = SecurePrefs.status(context, "minovel_traffic_overlay")
        val publicNetworkMemoryStorage = SecurePrefs.status(context, "minovel_public_network_memory")
        val workspaceSyncState = WorkspaceSyncManager.readState(context)
        val chatState = ChatSyncManager.readState(context)
        val pushState = PushRegistrationManager.readState(context)
        val battery = BatteryOptimizationManager.status(context)
        val notificationPrefs = NotificationPreferencesStore.read(context)
        val currentPublicAccessPlan = PublicAccessManager.currentPlan(context, payload)
        val resolvedPublicAccessPlan = PublicAccessManager.resolvedConnectPlan(context, payload)
        val publicRecoveryState = PublicAutoRecoveryManager.read(context)
        val currentDpiProfile = PublicDpiProfileManager.current(context)
        val currentDpiProfileSource = PublicDpiProfileManager.source(context)
        val currentNetworkProfile = PublicNetworkMemoryManager.currentCandidate(context, payload)
        val currentNetworkKey = PublicNetworkMemoryManager.currentNetworkKey(context)
        val pkg = installedPackageInfo(context)
        val installedSigner = installedSignerSha256(pkg)
        val nativeVpn = NativeVpnStateStore.read(context)
        val publicVpn = PublicVpnStateStore.read(context)
        val runtime = EmbeddedPublicXrayManager.queryRuntime(context, currentPublicAccessPlan)
        val updaterState = AppUpdateManager.currentState(context)
        val notificationsAllowed = MinoVelNotificationManager.notificationsAllowed(context)
        /**
         * prepare returns a non-null Intent while the user has not yet granted VPN consent, so
         * true means consent is still needed.
         */
        val vpnPermissionRequired = VpnService.prepare(context) != null
        /**
         * Computed once and shared by the probe URL lookups and the services array in the report.
         */
        val services = buildEffectiveServices(payload)
        val reachabilityChecks = mutableListOf<JSONObject>()

        /**
         * A stored URL wins and is passed through resolveBootstrapUrl; otherwise the payload's own
         * bootstrap URL is used; with neither, the probe is skipped.
         */
        val bootstrapEndpoint = when {
            bootstrapUrl.isNotBlank() -> BootstrapRepository.resolveBootstrapUrl(bootstrapUrl)
            payload?.appBootstrapUrl?.isNotBlank() == true -> payload.appBootstrapUrl
            else -> null
        }
        /**
         * Probes run sequentially in this fixed order, which is also their order in the report.
         * The apk and vpn_landing probes always run because the defaults guarantee a non-blank
         * URL, so checkTotal is 2 to 4.
         */
        addReachabilityCheck(reachabilityChecks, "bootstrap_json", bootstrapEndpoint, "GET")
        addReachabilityCheck(reachabilityChecks, "onboarding", payload?.appStartUrl, "GET")
        /**
         * HEAD checks that the APK is reachable without downloading its body.
         */
        addReachabilityCheck(
            reachabilityChecks,
            "apk",
            findServiceUrl(services, "android_apk", "apk"),
            "HEAD"
        )
        addReachabilityCheck(
            reachabilityChecks,
            "vpn_landing",
            findServiceUrl(services, "vpn_landing", "vpn_landing"),
            "GET"
        )

        /**
         * A missing "ok" key counts as failed, because optBoolean defaults to false.
         */
        val failedChecks = reachabilityChecks.count { !it.optBoolean("ok", false) }
        val result = JSONObject().apply {
            // ISO-8601 UTC text from Instant, paired with integer epoch seconds below.
            put("generated_at", isoNow())
            put("generated_at_unix", System.currentTimeMillis() / 1000L)
            put("device", JSONObject().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("brand", Build.BRAND)
                put("device", Build.DEVICE)
                put("sdk_int", Build.VERSION.SDK_INT)
                put("release", Build.VERSION.RELEASE)
                put("security_patch", Build.VERSION.SECURITY_PATCH ?: "")
            })
            put("app", JSONObject().apply {
                put("package_name", context.packageName)
                // "0.0.0" stands in for a null versionName; the summary uses the same fallback.
                put("version_name", pkg.versionName ?: "0.0.0")
                put("version_code", versionCode(pkg))
                put("updated_at_unix", pkg.lastUpdateTime / 1000L)
                put("updated_at", formatTimestamp(pkg.lastUpdateTime))
                put("signer_sha256", installedSigner.orEmpty())
            })
            put("workspace", JSONObject().apply {
                put("cached", payload != null)
                put("bootstrap_url", bootstrapUrl)
                // Size in UTF-8 bytes of the raw cached text, reported even when it failed to
                // parse.
                put("cached_json_bytes", bootstrapJson.toByteArray(Charsets.UTF_8).size)
                put("storage", JSONObject().apply {
                    put("backend", workspaceStorage.backend)
                    put("encrypted", workspaceStorage.encrypted)
                    put("migrated", workspaceStorage.migrated)
                    put("error", workspaceStorage.error ?: "")
                })
                put("client", JSONObject().apply {
                    put("id", payload?.client?.id ?: 0)
                    put("name", payload?.client?.name ?: "")
                    put("slug", payload?.client?.slug ?: "")
                })
                put("corp_enabled", payload?.corpEnabled ?: false)
                put("auto_enter_service", payload?.workspace?.autoEnterService ?: "")
                put("auto_start_private", payload?.workspace?.autoStartPrivate ?: false)
                put("embedded_public_ready", payload?.workspace?.embeddedPublicReady ?: false)
                put("embedded_private_ready", payload?.workspace?.embeddedPrivateReady ?: false)
                put("public_nodes", payload?.publicProfile?.nodes?.size ?: 0)
                put("corp_nodes", payload?.corpProfile?.nodes?.size ?: 0)
                // Counts public nodes that carry at least one non-blank direct or relay config. A
                // node with both counts once.
                put(
                    "public_embedded_configs",
                    payload?.publicProfile?.nodes?.count { node ->
                        !node.directConfigJson.isNullOrBlank() || !node.relayConfigJson.isNullOrBlank()
                    } ?: 0
                )
                put("services_count", services.size)
                put("services", JSONArray().apply {
                    services.forEach { service ->
                        put(JSONObject().apply {
                            put("id", service.id)
                            put("title", service.title)
                            put("kind", service.kind)
                            put("url", service.url)
                            // Surface and category come from WorkspaceServiceRouter rather than
                            // being copied from the service's own fields.
                            put("surface", WorkspaceServiceRouter.surface(service))
                            put("category", WorkspaceServiceRouter.category(service))
                            put("primary", service.primary)
                        })
                    }
                })
            })
            put("native_vpn", JSONObject().apply {
                put("running", nativeVpn.running)
                put("mode", nativeVpn.mode?.wireValue ?: "")
                put("message", nativeVpn.message ?: "")
                put("updated_at_unix", nativeVpn.updatedAt / 1000L)
                // A zero timestamp means never set. The unix field then shows 0 and the formatted
                // field is left blank rather than showing the 1970 epoch.
                put("updated_at", if (nativeVpn.updatedAt > 0L) formatTimestamp(nativeVpn.updatedAt) else "")
                put("storage_backend", nativeVpnStorage.backend)
                put("storage_encrypted", nativeVpnStorage.encrypted)
            })
            put("public_vpn", JSONObject().apply {
                put("running", publicVpn.running)
                put("node_id", publicVpn.nodeId ?: 0)
                put("node_label", publicVpn.nodeLabel ?: "")
                put("mode", publicVpn.mode?.wireValue ?: "")
                put("message", publicVpn.message ?: "")
                // JSONObject.NULL keeps the key present with a JSON null when no latency was
                // measured.
                put("latency_ms", publicVpn.latencyMs ?: JSONObject.NULL)
                put("dataplane_ok", publicVpn.dataplaneOk)
                put("last_probe_at_unix", publicVpn.lastProbeAt / 1000L)
                put("last_probe_at", if (publicVpn.lastProbeAt > 0L) formatTimestamp(publicVpn.lastProbeAt) else "")
                put("updated_at_unix", publicVpn.updatedAt / 1000L)
                put("updated_at", if (publicVpn.updatedAt > 0L) formatTimestamp(publicVpn.updatedAt) else "")
                // The runtime_* fields come from the live queryRuntime result, while the fields
                // above come from stored state. The two can disagree, for example running=true
                // alongside a runtime in a failed state.
                put("runtime_state", runtime.connectionState.name)
                put("runtime_core_state", runtime.coreState.name)
                put("runtime_android_vpn_active", runtime.androidVpnActive)
                put("runtime_connected", runtime.connected)
                put("runtime_connecting", runtime.connecting)
                put("runtime_failed", runtime.failed)
                put("runtime_last_stage", runtime.lastStartStage ?: "")
                put("runtime_last_error", runtime.lastError ?: "")
                put("runtime_last_event_at_unix", runtime.lastEventAt / 1000L)
                put("runtime_last_event_at", if (runtime.lastEventAt > 0L) formatTimestamp(runtime.lastEventAt) else "")
                put("runtime_core_version", runtime.coreVersion ?: "")
                put("runtime_log_tail", RuntimeLogJournal.readTail(context, 4000))
                put("vpn_prepare_required", vpnPermissionRequired)
                put("storage_backend", publicVpnStorage.backend)
                put("storage_encrypted", publicVpnStorage.encrypted)
            })
            put("workspace_sync", JSONObject().apply {
                put("last_success_at_unix", workspaceSyncState.lastSuccessAtMillis / 1000L)
                put("last_success_at", if (workspaceSyncState.lastSuccessAtMillis > 0L) formatTimestamp(workspaceSyncState.lastSuccessAtMillis) else "")
                put("last_attempt_at_unix", workspaceSyncState.lastAttemptAtMillis / 1000L)
                put("last_attempt_at", if (workspaceSyncState.lastAttemptAtMillis > 0L) formatTimestamp(workspaceSyncState.lastAttemptAtMillis) else "")
                put("last_error", workspaceSyncState.lastError ?: "")
                put("storage_backend", workspaceSyncStorage.backend)
                put("storage_encrypted", workspaceSyncStorage.encrypted)
            })
            put("public_access", JSONObject().apply {
                put("selected_node_id", currentPublicAccessPlan?.node?.nodeId ?: 0)
                put("selected_node", currentPublicAccessPlan?.node?.label ?: "")
                put("selected_mode", currentPublicAccessPlan?.mode?.wireValue ?: "")
                put("resolved_connect_node_id", resolvedPublicAccessPlan?.node?.nodeId ?: 0)
                put("resolved_connect_node", resolvedPublicAccessPlan?.node?.label ?: "")
                put("resolved_connect_mode", resolvedPublicAccessPlan?.mode?.wireValue ?: "")
                put("dpi_profile", currentDpiProfile.wireValue)
                put("dpi_profile_source", currentDpiProfileSource.wireValue)
                put("selected_endpoint_host", currentPublicAccessPlan?.endpoint?.host ?: "")
                put("selected_endpoint_port", currentPublicAccessPlan?.endpoint?.port ?: 0)
                // div runs only on a non-null timestamp, so a missing plan or launch time is
                // reported as 0.
                put("last_launched_at_unix", currentPublicAccessPlan?.launchedAtMillis?.div(1000L) ?: 0L)
                put("network_key", currentNetworkKey.orEmpty())
                put("network_memory_node_id", currentNetworkProfile?.nodeId ?: 0)
                put("network_memory_mode", currentNetworkProfile?.mode?.wireValue ?: "")
                put("network_memory_profile", currentNetworkProfile?.profile?.wireValue ?: "")
                put("network_memory_updated_at_unix", (currentNetworkProfile?.updatedAt ?: 0L) / 1000L)
                put("recovery_attempted_keys", JSONArray().apply {
                    // Sorted so the key list is stable across reports, whatever order the stored
                    // set returns.
                    publicRecoveryState.attemptedKeys.sorted().forEach(::put)
                })
                put("recovery_last_failure_key", publicRecoveryState.lastFailureKey.orEmpty())
                put("recovery_last_target_key", publicRecoveryState.lastRecoveryTargetKey.orEmpty())
                put("recovery_last_profile_escalation_from", publicRecoveryState.lastProfileEscalationFrom.orEmpty())
                put("recovery_last_profile_escalation_to", publicRecoveryState.lastProfileEscalationTo.orEmpty())
                put("recovery_last_attempt_at_unix", publicRecoveryState.lastAttemptAt / 1000L)
                put("storage_backend", publicAccessStorage.backend)
                put("storage_encrypted", publicAccessStorage.encrypted)
                put("network_memory_storage_backend", publicNetworkMemoryStorage.backend)
                put("network_memory_storage_encrypted", publicNetworkMemoryStorage.encrypted)
            })
            put("updater", JSONObject().apply {
                put("active", updaterState != null)
                // -1 for status and download_id marks that no update state exists.
                put("status", updaterState?.status ?: -1)
                put("download_id", updaterState?.downloadId ?: -1L)
                put("downloaded_bytes", updaterState?.downloadedBytes ?: 0L)
                put("total_bytes", updaterState?.totalBytes ?: 0L)
                put("progress_percent", updaterState?.progressPercent ?: JSONObject.NULL)
                put("expected_sha256", updaterState?.expectedSha256.orEmpty())
                put("actual_sha256", updaterState?.actualSha256.orEmpty())
                put("integrity", updaterState?.integrityStatus?.name ?: "UNKNOWN")
                put("ready_to_install", updaterState?.isReadyToInstall ?: false)
                put("running", updaterState?.isRunning ?: false)
                put("storage_backend", updaterStorage.backend)
                put("storage_encrypted", updaterStorage.encrypted)
            })
            put("security", JSONObject().apply {
                put("biometric_enabled", AppSecurityManager.isBiometricEnabled(context))
                put("secure_screen_enabled", AppSecurityManager.isSecureScreenEnabled(context))
                put("storage_backend", securityStorage.backend)
                put("storage_encrypted", securityStorage.encrypted)
            })
            put("notifications", JSONObject().apply {
                put("allowed", notificationsAllowed)
                // Before Android 13 notifications need no runtime permission, so the check is
                // reported as granted there.
                put(
                    "post_notifications_permission",
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                )
                put("chat_messages_enabled", notificationPrefs.chatMessagesEnabled)
                put("app_updates_enabled", notificationPrefs.appUpdatesEnabled)
                put("vpn_alerts_enabled", notificationPrefs.vpnAlertsEnabled)
            })
            put("battery", JSONObject().apply {
                put("ignoring_optimizations", battery.ignoringOptimizations)
                put("manufacturer", battery.manufacturer)
                put("huawei_like", battery.huaweiLike)
            })
            put("chat_sync", JSONObject().apply {
                put("initialized", chatState.initialized)
                put("api_url", chatState.apiUrl.orEmpty())
                put("room_title", chatState.roomTitle.orEmpty())
                put("last_seen_message_id", chatState.lastSeenMessageId)
                put("last_attempt_at_unix", chatState.lastAttemptAtMillis / 1000L)
                put("last_success_at_unix", chatState.lastSuccessAtMillis / 1000L)
                put("last_error", chatState.lastError.orEmpty())
            })
            put("push", JSONObject().apply {
                put("delivery_mode", pushState.deliveryMode)
                put("provider", pushState.provider.orEmpty())
                put("registered", pushState.registered)
                put("last_register_at_unix", pushState.lastRegisterAtMillis / 1000L)
                put("last_error", pushState.lastError.orEmpty())
                put("register_url", pushState.registerUrl.orEmpty())
            })
            put("traffic_overlay", JSONObject().apply {
                put("enabled", TrafficOverlayController.isEnabled(context))
                // Reports the system overlay permission separately from the app's own overlay
                // toggle.
                put("can_draw", Settings.canDrawOverlays(context))
                put("active_vpn", TrafficOverlayController.hasActiveVpn(context))
                put("storage_backend", overlayStorage.backend)
                put("storage_encrypted", overlayStorage.encrypted)
            })
            put("reachability", JSONArray().apply {
                reachabilityChecks.forEach(::put)
            })
        }

        /**
         * For the public VPN line, runtime.connected takes precedence over connecting. The latency
         * suffix comes from stored state, so it can appear even when the runtime is not connected.
         */
        val summary = buildString {
            appendLine("Версия: ${pkg.versionName ?: "0.0.0"} (${versionCode(pkg)})")
            appendLine("Рабочее пространство: ${payload?.client?.name ?: "не загружено"}")
            appendLine(
                "Встроенный VPN: ${if (nativeVpn.running) "активен" else "не активен"}"
            )
            append("Публичный VPN: ")
            when {
                runtime.connected -> append("подключён")
                runtime.connecting -> append("подключается")
                else -> append("не активен")
            }
            publicVpn.latencyMs?.let { append(" • $it мс") }
            appendLine()
            // Example: 4 probes with 1 failure gives "3/4 OK • ошибок: 1". With no failures the
            // error suffix is omitted.
            appendLine("Проверки сети: ${reachabilityChecks.size - failedChecks}/${reachabilityChecks.size} OK${if (failedChecks > 0) " • ошибок: $failedChecks" else ""}")
            // Shows the first 16 of the 64 hex digits followed by an ellipsis, or a placeholder
            // when no signer was found.
            appendLine("Подпись APK: ${installedSigner?.take(16)?.plus("…") ?: "не определена"}")
            // Prints "fallback" whenever the workspace store is not encrypted, whatever backend it
            // uses.
            appendLine("Локальное хранилище: ${if (workspaceStorage.encrypted) "защищено" else "fallback"}")
            appendLine("Фоновая синхронизация: ${if (workspaceSyncState.lastSuccessAtMillis > 0L) "активна" else "ещё не проходила"}")
            append("Публичный доступ: ${currentPublicAccessPlan?.node?.label ?: "не выбран"}")
        }

        /**
         * result.toString(2) pretty-prints the report with two-space indentation.
         */
        return DiagnosticsResult(
            summary = summary,
            prettyJson = result.toString(2),
            supportUrl = null,
            checkTotal = reachabilityChecks.size,
            failedChecks = failedChecks
        )
    }

    /**
     * Trims the URL and silently skips blank or null values, so a skipped probe leaves no entry
     * and does not count toward checkTotal.
     */
    private fun addReachabilityCheck(
        out: MutableList<JSONObject>,
        id: String,
        url: String?,
        method: String
    ) {
        val trimmed = url?.trim().orEmpty()
        if (trimmed.isBlank()) return
        out += checkUrl(id, trimmed, method)
    }

    /**
     * Always returns an entry with id, url, method, ok, status, latency_ms and detail. Status -1
     * marks any probe that got no HTTP response.
     */
    private fun checkUrl(id: String, rawUrl: String, method: String): JSONObject {
        val started = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        val json = JSONObject().apply {
            put("id", id)
            put("url", rawUrl)
            put("method", method)
        }
        if (!rawUrl.startsWith("http://") && !rawUrl.startsWith("https://")) {
            return json.apply {
                put("ok", false)
                put("status", -1)
                put("latency_ms", 0)
                put("detail", "unsupported_scheme")
            }
        }
        return try {
            val url = URL(rawUrl)
            // These timeouts bound each network phase; redirects add further round trips.
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 5_000
                readTimeout = 7_000
                // HttpURLConnection does not follow redirects that switch protocol. An
                // http-to-https redirect therefore comes back as a 3xx code, which the range below
                // still counts as ok.
                instanceFollowRedirects = true
                setRequestProperty("Accept", if (method == "HEAD") "*/*" else "application/json,text/html,*/*")
            }
            // Reading responseCode sends the request. Connect, timeout or I/O errors are thrown
            // here and handled by the catch block.
            val status = connection.responseCode
            // Failed responses report the first part of the error body
            val message = when {
                // Any 2xx or 3xx status counts as success. For other codes the detail holds up to
                // 180 characters of the error body, or "" when there is none.
                status in 200..399 -> "ok"
                else -> connection.errorStream?.let { stream ->
                    stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                }.orEmpty().take(180)
            }
            json.apply {
                put("ok", status in 200..399)
                put("status", status)
                put("latency_ms", System.currentTimeMillis() - started)
                put("detail", message)
            }
        } catch (error: Exception) {
            json.apply {
                put("ok", false)
                put("status", -1)
                put("latency_ms", System.currentTimeMillis() - started)
                put("detail", "${error.javaClass.simpleName}: ${error.message ?: "error"}")
            }
        } finally {
            // Runs on every path after a connection was opened; it stays null for the early scheme
            // rejection, which returns before the try block.
            connection?.disconnect()
        }
    }

    /**
     * Payload services come first in payload order, and the defaults are added only for ids still
     * missing. Services with a blank URL are dropped.
     */
    private fun buildEffectiveServices(payload: BootstrapPayload?): List<AppService> {
        val services = linkedMapOf<String, AppService>()
        payload?.services?.forEach { service ->
            if (service.url.isNotBlank()) {
                // The key is the id, or the kind if the id is blank, or else the URL. A later
                // duplicate key replaces the earlier service, but LinkedHashMap keeps the first
                // one's position in the order.
                services[service.id.ifBlank { service.kind.ifBlank { service.url } }] = service
            }
        }
        ensureService(
            services,
            "vpn_landing",
            "Портал MinoVel",
            "vpn_landing",
            DEFAULT_VPN_LANDING_URL,
            "Страница приложения и загрузки.",
            "external",
            "access"
        )
        ensureService(
            services,
            "android_apk",
            "Android APK",
            "apk",
            DEFAULT_ANDROID_APK_URL,
            "Актуальная Android-сборка.",
            "download",
            "workspace"
        )
        // The map's insertion order becomes the order of the services array and of the lookups in
        // findServiceUrl.
        return services.values.toList()
    }

    // Adds a built-in service only when no service with this id is present
    private fun ensureService(
        map: LinkedHashMap<String, AppService>,
        id: String,
        title: String,
        kind: String,
        url: String,
        description: String,
        surface: String,
        category: String
    ) {
        // The presence check is by map key. A payload service stored under a different key with
        // the same kind does not stop the default from being added.
        if (url.isBlank() || map.containsKey(id)) return
        map[id] = AppService(
            id = id,
            title = title,
            kind = kind,
            url = url.trim(),
            description = description,
            primary = false,
            surface = surface,
            category = category,
            filename = null,
            sizeBytes = null,
            sha256 = null,
            updatedAt = null,
            updatedAtUnix = null
        )
    }

    /**
     * An id match anywhere in the list beats any kind match. Example: a payload service with a
     * blank id and kind "apk" is keyed "apk", the android_apk default is still added, and the
     * lookup returns the default's URL instead of the payload's.
     */
    private fun findServiceUrl(services: List<AppService>, id: String, kind: String): String? {
        return services.firstOrNull { it.id == id }?.url
            ?: services.firstOrNull { it.kind == kind }?.url
    }

    /**
     * GET_SIGNING_CERTIFICATES fills signingInfo for installedSignerSha256. Android 13 and later
     * need the PackageInfoFlags overload.
     */
    private fun installedPackageInfo(context: Context): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }
    }

    private fun versionCode(pkg: PackageInfo): Long {
        return pkg.longVersionCode
    }

    /**
     * Hashes only the first APK contents signer and returns null when the signing info or signer
     * list is missing or empty.
     */
    private fun installedSignerSha256(pkg: PackageInfo): String? {
        val signingInfo = pkg.signingInfo ?: return null
        val signatures = signingInfo.apkContentsSigners ?: return null
        val signature = signatures.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        // Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned,
        // so a SHA-256 result is always 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Short date and time in Russian formatting, in the device's default time zone.
     */
    private fun formatTimestamp(epochMillis: Long): String {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale("ru"))
            .format(Date(epochMillis))
    }

    private fun isoNow(): String = Instant.now().toString()
}
