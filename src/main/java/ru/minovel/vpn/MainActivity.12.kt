package ru.minovel.vpn

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import dev.dev7.lib.v2ray.utils.V2rayConstants
import java.util.Locale
import java.util.concurrent.ExecutorService
import ru.minovel.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var executor: ExecutorService

    private var currentPayload: BootstrapPayload? = null
    private var pendingOverlayEnable = false
    private var privateStateRefreshInFlight = false
    private var unlockPromptInFlight = false

    private var publicRuntimeSnapshot: PublicVpnRuntimeSnapshot? = null
    private var publicStateRefreshInFlight = false

    private var privateRuntimeSnapshot: NativeVpnRuntimeSnapshot? = null
private fun refreshPublicStateAsync() {
        if (publicStateRefreshInFlight) return
        val plan = currentPublicPlan()
        publicStateRefreshInFlight = true
        // The plan is read on the UI thread before handing off, so the worker never touches
        // activity state except the last snapshot.
        executor.execute {
            val previousSnapshot = publicRuntimeSnapshot
            val snapshot = runCatching { EmbeddedPublicXrayManager.queryRuntime(this, plan) }.getOrNull()
            // State is re-derived only when the runtime changed; a failed query yields a null
            // snapshot and no derived state.
            val derivedState = snapshot?.takeIf { it != previousSnapshot }?.let { runtime ->
                EmbeddedPublicXrayManager.refreshState(this, runtime)
            }
            runOnUiThread {
                // Compared against the current field rather than previousSnapshot, because another
                // update may have landed while the worker ran.
                val shouldRefreshUi = snapshot != publicRuntimeSnapshot
                publicRuntimeSnapshot = snapshot
                if (derivedState != null) {
                    updatePublicState(derivedState)
                }
                // Cleared before the UI refresh so a refresh started from there is not dropped by
                // the in-flight guard.
                publicStateRefreshInFlight = false
                if (shouldRefreshUi) {
                    currentPayload?.let(::refreshPublicUi)
                }
            }
        }
    }
private fun refreshPrivateStateAsync() {
        if (privateStateRefreshInFlight) return
        privateStateRefreshInFlight = true
        // The node label is resolved on the UI thread, before the executor runs.
        val selectedCorpNodeLabel = selectedCorpNodeWithConfig()?.label
        executor.execute {
            val previousSnapshot = privateRuntimeSnapshot
            val snapshot = runCatching { EmbeddedAmneziaManager.queryRuntime(this) }.getOrNull()
            // As with the public path, refreshState runs only for a changed, non-null snapshot.
            val derivedState = snapshot?.takeIf { it != previousSnapshot }?.let { runtime ->
                EmbeddedAmneziaManager.refreshState(this, runtime, selectedCorpNodeLabel)
            }
            runOnUiThread {
                val shouldRefreshUi = snapshot != privateRuntimeSnapshot
                privateRuntimeSnapshot = snapshot
                if (derivedState != null) {
                    updateNativeState(derivedState)
                }
                privateStateRefreshInFlight = false
                if (shouldRefreshUi) {
                    currentPayload?.let(::refreshPublicUi)
                }
            }
        }
    }
private fun fallbackPublicRuntime(state: PublicVpnState, plan: PublicAccessPlan?): PublicVpnRuntimeSnapshot {
        // Builds a disconnected, idle snapshot. Values from the state win over the plan's node and
        // mode.
        return PublicVpnRuntimeSnapshot(
            V2rayConstants.CONNECTION_STATES.DISCONNECTED,
            V2rayConstants.CORE_STATES.IDLE,
            false,
            state.nodeId ?: plan?.node?.nodeId,
            state.nodeLabel ?: plan?.node?.label,
            state.mode ?: plan?.mode,
            state.running,
            false,
            state.running,
            false,
            null,
            null,
            0L,
            null
        )
    }
private fun toggleTrafficOverlay() {
        showStatus(getString(R.string.status_traffic_overlay_temporarily_disabled), false)
    }
private fun completeOverlayPermissionFlow() {
        pendingOverlayEnable = false
    }
private fun refreshTrafficOverlayButton() {
        binding.toggleTrafficOverlayButton.visibility = View.GONE
        binding.toggleTrafficOverlayButton.isEnabled = false
    }
private fun syncTrafficOverlay() {
        TrafficOverlayController.setEnabled(this, false)
        TrafficOverlayController.sync(this)
    }
private fun apkService(payload: BootstrapPayload?): AppService {
        // Lookup order is an exact id match, then any service of kind "apk", then a built-in
        // default, which is also used when the payload is null.
        return payload?.services?.firstOrNull { it.id == "android_apk" }
            ?: payload?.services?.firstOrNull { it.kind == "apk" }
            ?: AppService(
                "android_apk",
                getString(R.string.service_apk_title),
                "apk",
                "https://vpn.example/VpnApp.apk",
                getString(R.string.service_apk_desc),
                true,
                "download",
                "workspace",
                "VpnApp.apk",
                null,
                null,
                null,
                null
            )
    }
private fun isNewerApkBuild(service: AppService): Boolean {
        val updatedAtUnix = service.updatedAtUnix ?: return false
        val installedBuildAtMillis = AppBuildInfo.installed(this).updatedAtMillis
        val slackMillis = 60_000L
        // The seconds-based stamp is scaled to millis, and one minute of slack absorbs clock skew.
        // For example, 1_000 s gives 1_000_000 ms, which is not newer than an install at 950_000
        // ms (threshold 1_010_000).
        return updatedAtUnix * 1_000L > installedBuildAtMillis + slackMillis
    }
private fun ensureUnlockedIfNeeded() {
        // The flag stops a second prompt from stacking while one is open. Both callbacks clear it.
        if (unlockPromptInFlight || !AppSecurityManager.requiresUnlock(this)) return
        unlockPromptInFlight = true
        AppSecurityManager.ensureUnlocked(
            this,
            {
                unlockPromptInFlight = false
                showStatus(getString(R.string.security_unlock_success), false)
            },
            {
                unlockPromptInFlight = false
                moveTaskToBack(true)
            }
        )
    }
private fun freezePerformanceExtras() {
        pendingOverlayEnable = false
        TrafficOverlayController.setEnabled(this, false)
        TrafficOverlayController.sync(this)
        PublicAutoRecoveryManager.clear(this)
    }
private fun displayNameOf(payload: BootstrapPayload?): String {
        // A blank displayName falls through to name, and a blank or missing name gives the default
        // title.
        return payload?.client?.displayName
            ?.takeIf { it.isNotBlank() }
            ?: payload?.client?.name?.ifBlank { getString(R.string.summary_default_title) }
            ?: getString(R.string.summary_default_title)
    }
private fun displayPublicNodeLabel(node: PublicNode): String {
        val base = node.label.trim()
        // Labels that already begin with an emoji are shown unchanged.
        if (base.startsWith("\uD83C")) return base
        val flag = countryFlag(node.country?.trim().orEmpty())
        return if (flag == null) base else "$flag $base"
    }
private fun compactPublicNodeLabel(node: PublicNode): String {
        val base = displayPublicNodeLabel(node)
            .substringBefore(" ▶ ")
            .replace("  ", " ")
            .trim()
        // The length counts UTF-16 chars, so a leading flag uses 4 of the 14 plus the space.
        return if (base.length > 14) base.take(14).trimEnd() else base
    }
private fun countryFlag(rawCountry: String): String? {
        val country = rawCountry.uppercase(Locale.ROOT)
        if (country.length != 2 || country.any { it !in 'A'..'Z' }) return null
        // Each letter maps to its regional indicator symbol.
        return String(country.map { char -> Character.toChars(0x1F1E6 - 'A'.code + char.code) }.flatMap { it.asIterable() }.toCharArray())
    }
private fun localizeTransport(raw: String?): String {
        // Matching is case-insensitive. Unknown values are shown raw, and null or blank values
        // show as unknown.
        return when (raw?.lowercase(Locale.ROOT)) {
            "vless_reality" -> getString(R.string.transport_vless_reality)
            "amnezia_wg" -> getString(R.string.transport_amneziawg)
            else -> raw.orEmpty().ifBlank { getString(R.string.state_unknown) }
        }
    }
private fun localizePublicDpiProfile(profile: PublicDpiProfile): String {
        return when (profile) {
            PublicDpiProfile.NORMAL -> getString(R.string.public_dpi_profile_normal)
            PublicDpiProfile.STABLE -> getString(R.string.public_dpi_profile_stable)
            PublicDpiProfile.AGGRESSIVE -> getString(R.string.public_dpi_profile_aggressive)
        }
    }
private fun describePublicDpiProfile(profile: PublicDpiProfile): String {
        return when (profile) {
            PublicDpiProfile.NORMAL -> getString(R.string.public_dpi_profile_normal_desc)
            PublicDpiProfile.STABLE -> getString(R.string.public_dpi_profile_stable_desc)
            PublicDpiProfile.AGGRESSIVE -> getString(R.string.public_dpi_profile_aggressive_desc)
        }
    }

    companion object
}
