package ru.minovel.vpn

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.minovel.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var currentPayload: BootstrapPayload? = null
    private var publicRuntimeSnapshot: PublicVpnRuntimeSnapshot? = null
    private var privateRuntimeSnapshot: NativeVpnRuntimeSnapshot? = null
    private var currentPublicVpnState: PublicVpnState? = null
    private var currentNativeVpnState: NativeVpnState? = null
    private var cachedWorkspaces: List<SavedWorkspace> = emptyList()
    private var pendingWorkspaceAutoEnter: Boolean = false
    private val publicNodeHealth: LinkedHashMap<Int, PublicNodeHealth> = linkedMapOf()
    private var currentMainTab: MainScreenTab = MainScreenTab.VPN

    private fun showMainTab(tab: MainScreenTab) {
        // Without a loaded profile, any requested tab is replaced by settings, and chat polling is
        // stopped so it never runs behind a hidden chat tab.
        if (!hasLoadedProfile()) {
            currentMainTab = MainScreenTab.SETTINGS
            applyShellVisibility(hasProfile = false)
            stopChatPolling()
            binding.vpnTabContent.visibility = View.GONE
            binding.chatTabContent.visibility = View.GONE
            binding.profileTabContent.visibility = View.VISIBLE
            return
        }
        applyShellVisibility(hasProfile = true)
        currentMainTab = tab
        binding.vpnTabContent.visibility = if (tab == MainScreenTab.VPN) View.VISIBLE else View.GONE
        binding.chatTabContent.visibility = if (tab == MainScreenTab.CHAT) View.VISIBLE else View.GONE
        binding.profileTabContent.visibility = if (tab == MainScreenTab.SETTINGS) View.VISIBLE else View.GONE
        // Assumes each tab's index matches its position in the main tab bar.
        if (binding.mainTabs.selectedTabPosition != tab.index) {
            binding.mainTabs.getTabAt(tab.index)?.select()
        }
        if (tab == MainScreenTab.CHAT) {
            refreshChatTab(currentPayload)
            loadChat()
            scheduleChatPolling()
        } else {
            stopChatPolling()
        }
    }

    private fun handleInboundIntent(intent: Intent?, autoLoad: Boolean): Boolean {
        // Returns false when there is no data URI or it resolves to a blank URL, so the caller can
        // handle the intent otherwise.
        val rawUrl = intent?.dataString ?: return false
        val resolvedUrl = BootstrapRepository.resolveBootstrapUrl(rawUrl)
        if (resolvedUrl.isBlank()) return false

        binding.bootstrapInput.setText(resolvedUrl)
        if (autoLoad) {
            // Set before loading starts so the result of this load can enter the workspace.
            pendingWorkspaceAutoEnter = true
            loadBootstrap(resolvedUrl)
        }
        return true
    }

    private fun applyNavigationIntent(intent: Intent?) {
        // A missing extra leaves the tab unchanged; matching ignores case and surrounding spaces,
        // and unknown values open the VPN tab.
        val requestedTab = intent?.getStringExtra("ru.minovel.vpn.extra.OPEN_TAB")?.trim() ?: return
        val targetTab = when (requestedTab.lowercase()) {
            "chat" -> MainScreenTab.CHAT
            "settings" -> MainScreenTab.SETTINGS
            else -> MainScreenTab.VPN
        }
        // Stored even before the layout exists, so it is kept as the tab to show later.
        currentMainTab = targetTab
        // The intent may arrive before the layout is inflated
        if (this::binding.isInitialized) {
            showMainTab(targetTab)
        }
    }

    private fun restoreSavedWorkspace() {
        cachedWorkspaces = WorkspaceStore.list(this)
        // Prefers the active workspace, else the first saved one; with none saved, the URL and
        // JSON stay empty and nothing is loaded.
        val workspace = cachedWorkspaces.firstOrNull { it.isActive } ?: cachedWorkspaces.firstOrNull()
        val url = workspace?.bootstrapUrl.orEmpty()
        val rawJson = workspace?.rawJson.orEmpty()

        if (url.isNotBlank()) {
            binding.bootstrapInput.setText(url)
        }

        if (rawJson.isNotBlank()) {
            // A cached payload that fails to parse is skipped silently, and the network load below
            // still runs.
            runCatching { BootstrapParser.parse(rawJson) }.onSuccess {
                currentPayload = it
                renderPayload(it, fromCache = true)
            }
        }

        // Cached data is rendered first so the screen is filled while the fresh copy is fetched.
        if (url.isNotBlank()) {
            loadBootstrap(url)
        }
    }

    private fun loadBootstrap(rawInput: String) {
        val url = BootstrapRepository.resolveBootstrapUrl(rawInput)
        // Blank input shows an error without starting the loading state.
        if (url.isBlank()) {
            showStatus(getString(R.string.status_input_required), isError = true)
            return
        }

        setLoading(true)
        // The single-thread executor runs fetches one at a time; all view and store updates are
        // posted back to the UI thread.
        executor.execute {
            try {
                val envelope = BootstrapRepository.fetchEnvelope(url)
                runOnUiThread {
                    setLoading(false)
                    // Checked before save, because after saving the workspace is always contained
                    // and the first greeting would never show.
                    val wasNewWorkspace = !WorkspaceStore.contains(this, envelope.resolvedUrl)
                    WorkspaceStore.save(this, envelope)
                    reloadCachedWorkspaces()
                    WorkspaceSyncManager.kickNow(this)
                    PushRegistrationManager.refreshRegistration(this, envelope.payload)
                    ChatSyncManager.kickNow(this)
                    MinoVelNotificationManager.maybeNotifyAppUpdate(this, envelope.payload)
                    currentPayload = envelope.payload
                    binding.bootstrapInput.setText(envelope.resolvedUrl)
                    renderPayload(envelope.payload, fromCache = false, firstGreeting = wasNewWorkspace)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    // Falls back to the cache keyed by the input URL as resolved here, not by any
                    // URL the server would have returned.
                    val cached = WorkspaceStore.cachedPayload(this, url)
                    if (cached != null) {
                        currentPayload = cached
                        renderPayload(cached, fromCache = true)
                        showStatus(getString(R.string.status_network_cache_loaded), isError = false)
                    } else {
                        showStatus(getString(R.string.status_bootstrap_failed), isError = true)
                        renderShellWithoutPayload()
                    }
                }
            }
        }
    }

    /**
     * Renders without the first-visit greeting.
     */
    private fun renderPayload(payload: BootstrapPayload, fromCache: Boolean) {
        renderPayload(payload, fromCache, firstGreeting = false)
    }

    private fun renderPayload(payload: BootstrapPayload, fromCache: Boolean, firstGreeting: Boolean) {
        // Read before the assignment below; when no payload was shown yet, the VPN tab opens
        // instead of keeping the previous tab.
        val hadPayload = currentPayload != null
        currentPayload = payload
        applyShellVisibility(hasProfile = true)
        binding.greetingText.text = getString(R.string.summary_greeting)
        binding.profileNameText.text = displayNameOf(payload)
        binding.profileMetaText.text = getString(R.string.summary_profile_ready)
        refreshChatTab(payload)
        showMainTab(if (hadPayload) currentMainTab else MainScreenTab.VPN)
        refreshSavedWorkspacesButton()
        showStatus(
            when {
                // A first greeting takes priority over the cached and synced messages.
                firstGreeting -> getString(R.string.status_greeting, displayNameOf(payload))
                fromCache -> getString(R.string.status_cached_workspace_ready)
                else -> getString(R.string.status_workspace_synced)
            },
            isError = false
        )
        refreshImmediately(payload)
        applyWorkspaceDefaults()
        finishPendingUpdateCheck(payload)
    }

    private fun renderShellWithoutPayload() {
        currentPayload = null
        applyShellVisibility(hasProfile = false)
        publicRuntimeSnapshot = null
        privateRuntimeSnapshot = null
        // Reset to idle values rather than null, so later rendering sees a disconnected state.
        currentPublicVpnState = PublicVpnState(
            permissionNeeded = false,
            activeNodeId = null,
            activeNodeLabel = null,
            activeLocation = null,
            message = null,
            port = null,
            recoveryNeeded = false,
            downloadBytesPerSecond = 0L,
            uploadBytesPerSecond = 0L
        )
        currentNativeVpnState = NativeVpnState(
            active = false,
            transport = null,
            message = null,
            serverStartedAt = 0L
        )
        // Health entries belong to the previous payload's nodes and would not match a later one.
        publicNodeHealth.clear()
        binding.greetingText.text = getString(R.string.summary_greeting)
        binding.profileNameText.text = getString(R.string.summary_default_title)
        binding.profileMetaText.text = getString(R.string.summary_default_meta)
        refreshChatTab(null)
        binding.connectModeToggle.clearChecked()
        binding.connectPublicButton.isEnabled = false
        binding.connectPrivateButton.isEnabled = false
        binding.connectActionButton.isEnabled = false
        binding.secondaryActionButton.isEnabled = false
        binding.choosePublicNodeButton.isEnabled = false
        binding.togglePublicRouteButton.isEnabled = false
        binding.choosePublicProfileButton.isEnabled = false
        binding.choosePrivateNodeButton.isEnabled = false
        binding.publicNodeValue.text = getString(R.string.public_access_not_selected)
        binding.publicRouteValue.text = getString(R.string.public_access_empty)
        binding.publicNodesContainer.removeAllViews()
        binding.privateNodeValue.text = getString(R.string.native_vpn_node_not_selected)
        binding.privateHintText.text = getString(R.string.native_vpn_subtitle_unavailable)
        binding.privateRoutesText.text = ""
        binding.connectionStateText.text = getString(R.string.main_connection_state_idle)
        binding.connectionDetailText.text = getString(R.string.main_connection_detail_idle)
        binding.savedWorkspacesButton.visibility = View.GONE
        binding.splitTunnelSummaryText.text = SplitTunnelPolicyStore.summary(this)
        binding.manageSplitTunnelButton.isEnabled = true
        refreshNotificationButton()
        refreshNotificationPreferences()
        refreshSavedWorkspacesButton()
        refreshTrafficOverlayButton()
        refreshBatteryStatus()
        showMainTab(MainScreenTab.SETTINGS)
        showStatus(getString(R.string.status_idle), isError = false)
    }

    companion object
}
