/*
 * Drives the single main screen. It loads a bootstrap profile from a typed URL, a deep link, a QR
 * code or a saved workspace, then renders it into VPN, chat and settings tabs, and starts, stops
 * and probes the public tunnel. Network fetches, tunnel start and stop, latency rounds and
 * dataplane probes all run on one single-thread executor and report back to the main thread
 * through runOnUiThread or mainHandler, where the fields are updated. Screen refreshes are merged
 * through refreshAll into one posted refreshNow. A generation counter lets stop, restart and
 * switch calls cancel public starts and probes that are still running.
 */
package ru.minovel.vpn

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import dev.dev7.lib.v2ray.utils.V2rayConstants
import java.net.InetSocketAddress
import java.net.Socket
import java.text.DateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import ru.minovel.vpn.databinding.ActivityMainBinding
import ru.minovel.vpn.databinding.DialogSplitTunnelAppsBinding

/**
 * Returns the field's text, or an empty string when the editable is null, so callers can trim and
 * test it without null checks.
 */
private fun TextInputEditText.textValue(): String = text?.toString().orEmpty()

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Delay between chat fetches while the chat tab is on screen; chatPollRunnable posts
         * itself again with this delay after each run.
         */
        private const val CHAT_POLL_INTERVAL_MS = 15_000L
        private const val DEFAULT_ANDROID_APK_URL = "https://vpn.provider.example/VpnClient.apk"
        /**
         * Minimum gap between two public-state refreshes caused by broadcasts. Example: broadcasts
         * at 0 s, 5 s and 16 s start refreshes only at 0 s and 16 s.
         */
        private const val PUBLIC_VPN_BROADCAST_DEBOUNCE_MS = 15_000L
    }

    private lateinit var binding: ActivityMainBinding
    // Single-thread executor, so every background job here runs one after another in the order it
    // was submitted. A slow latency round therefore delays a chat fetch queued behind it.
    // onDestroy shuts it down.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    // Main-thread handler for the merged refresh, the chat polling loop and posting chat results
    // back to the views.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Profile currently rendered; null means the empty shell is shown. Most refreshes read this
    // field instead of taking a payload argument.
    private var currentPayload: BootstrapPayload? = null
    // Last known public tunnel state, replaced through updatePublicState by starts, stops, probes
    // and runtime queries; the UI combines it with publicRuntimeSnapshot.
    private var currentPublicVpnState: PublicVpnState = PublicVpnState(
        false,
        null,
        null,
        null,
        null,
        null,
        false,
        0L,
        0L
    )
    private var currentNativeVpnState: NativeVpnState = NativeVpnState(
        running = false,
        mode = null,
        message = null,
        updatedAt = 0L
    )
    // Saved workspaces as last read from WorkspaceStore; read again after every save, activation
    // and deletion so dialogs list current entries.
    private var cachedWorkspaces: List<SavedWorkspace> = emptyList()
    // Split-tunnel policy in memory; read from SplitTunnelPolicyStore at creation and replaced
    // whenever the dialogs apply a new policy.
    private var currentSplitTunnelPolicy: SplitTunnelPolicy = SplitTunnelPolicy(SplitTunnelMode.ALL, emptySet())
    // DPI profile passed to every public plan lookup; only the profile picker changes it after
    // creation.
    private var currentPublicDpiProfile: PublicDpiProfile = PublicDpiProfile.NORMAL
    private var currentChatRoomTitle: String = ""
    // Chat endpoint for the current profile, set by refreshChatTab; blank or null disables reload,
    // send and polling fetches.
    private var currentChatApiUrl: String? = null
    // Highest chat message id received. It is the sinceId of incremental fetches and is reset to 0
    // when the profile has no chat endpoint.
    private var currentChatLatestId: Long = 0L
    // Blocks overlapping chat fetches unless a reload is forced.
    private var chatLoadInFlight: Boolean = false
    private var chatSendInFlight: Boolean = false
    // Reachability and latency per node id, replaced as a whole after each latency round and
    // cleared when the profile is dropped; node cards read it when drawn.
    private val publicNodeHealth = LinkedHashMap<Int, PublicNodeHealth>()
    private val chatAdapter = ParticipantChatAdapter()
    // Increased by every public start, stop, restart and switch to private. Background starts and
    // probes keep the value they started with and drop their result if it has changed since.
    // Atomic because the executor thread reads it too.
    private val publicConnectionGeneration = AtomicInteger(0)
    // Latest runtime reading of the public tunnel from refreshPublicStateAsync; null before the
    // first query, after a stop, or when a query fails.
    private var publicRuntimeSnapshot: PublicVpnRuntimeSnapshot? = null
    private var privateRuntimeSnapshot: NativeVpnRuntimeSnapshot? = null
    // Keeps refreshPublicStateAsync to one query at a time.
    private var publicStateRefreshInFlight: Boolean = false
    private var privateStateRefreshInFlight: Boolean = false
    // Time of the last broadcast-triggered refresh, used by the debounce in publicVpnReceiver.
    private var lastPublicReceiverRefreshAt: Long = 0L
    private var currentMainTab: MainScreenTab = MainScreenTab.VPN
    // True between onResume and onPause; broadcasts and chat polls do nothing while it is false.
    private var uiVisible: Boolean = false
    // Keeps triggerPublicProbeIfNeeded to one dataplane probe at a time; stops and restarts clear
    // it.
    private var publicProbeInFlight: Boolean = false
    // Start time of the last node latency round; a new round within 30 s of it is skipped.
    private var publicNodeProbeAt: Long = 0L
    // True while a latency round runs; node cards use it to disable nodes already known to be
    // unreachable.
    private var publicNodeProbeInFlight: Boolean = false
    // Set while refreshRunnable is posted so repeated refreshAll calls share one post.
    private var refreshScheduled: Boolean = false
    // Payload the posted refresh will render; each refreshAll overwrites it, so the last request
    // wins.
    private var pendingRefreshPayload: BootstrapPayload? = null
    // Keeps ensureUnlockedIfNeeded from opening a second unlock prompt while one is showing.
    private var unlockPromptInFlight: Boolean = false
    // Tracks whether publicVpnReceiver is registered, so registration and removal can each be
    // called any number of times.
    private var publicReceiverRegistered: Boolean = false
    // Which tunnel asked for VPN consent, so vpnPermissionLauncher knows what to start; cleared
    // after every result.
    private var pendingVpnPermissionMode: VpnConnectMode? = null
    // Why notification permission was requested; the launcher callback branches on it and then
    // clears it.
    private var pendingNotificationRequestReason: NotificationRequestReason? = null
    private var pendingOverlayEnable: Boolean = false
    private var pendingUpdateCheck: Boolean = false
    private var pendingWorkspaceAutoEnter: Boolean = false
    // Raised while code checks a toggle button itself, so the toggle listener ignores the callback
    // that follows.
    private var updatingModeToggle = false

    // Runs once per batch of refreshAll calls. The flag is cleared first so a refresh requested
    // during refreshNow posts a new run; then the pending payload, or the current one, is
    // rendered.
    private val refreshRunnable = Runnable {
        refreshScheduled = false
        val payload = pendingRefreshPayload ?: currentPayload
        pendingRefreshPayload = null
        refreshNow(payload)
    }

    // Chat polling loop: each run fetches and posts itself again, and the chain ends at the first
    // run that finds the screen hidden or another tab selected.
    private val chatPollRunnable = Runnable {
        if (!uiVisible || currentMainTab != MainScreenTab.CHAT) {
            return@Runnable
        }
        loadChat()
        scheduleChatPolling()
    }

    // Listens for broadcasts with the action set in registerPublicVpnReceiver; registered only
    // while the activity is resumed.
    private val publicVpnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!uiVisible) {
                return
            }
            val now = System.currentTimeMillis()
            // lastPublicReceiverRefreshAt starts at 0, so the first broadcast always passes this
            // check.
            if (now - lastPublicReceiverRefreshAt < PUBLIC_VPN_BROADCAST_DEBOUNCE_MS) {
                return
            }
            lastPublicReceiverRefreshAt = now
            refreshPublicStateAsync()
        }
    }

    // Registered from onCreate to onDestroy rather than with visibility, so a download finishing
    // while the screen is paused is still reported.
    private val apkDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                return
            }
            // Handles only the download whose id matches the one AppUpdateManager recorded; any
            // other finished download is ignored.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            val publishedState = AppUpdateManager.currentState(this@MainActivity) ?: return
            if (publishedState.downloadId != downloadId) {
                return
            }
            // A finished download is either reported as a hash mismatch or announced as ready; any
            // other published state shows nothing.
            if (publishedState.integrityStatus == AppUpdateManager.IntegrityStatus.MISMATCH) {
                showStatus(getString(R.string.status_update_hash_mismatch), true)
                Toast.makeText(this@MainActivity, getString(R.string.toast_update_hash_mismatch), Toast.LENGTH_LONG).show()
            } else if (publishedState.isReadyToInstall) {
                showStatus(getString(R.string.status_update_ready), false)
                Toast.makeText(this@MainActivity, getString(R.string.toast_update_ready), Toast.LENGTH_LONG).show()
            }
        }
    }

    // Launchers are created as fields because AndroidX requires them to be registered before the
    // activity reaches the started state.
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchQrScanner()
            } else {
                showStatus(getString(R.string.status_qr_permission_denied), true)
            }
        }

    // Result of the notification permission prompt; what follows depends on
    // pendingNotificationRequestReason, set before launch.
    private val notificationsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            when (pendingNotificationRequestReason) {
                // Request made from a public tunnel start: on grant push registration is refreshed
                // and the start goes on, on denial only the error is shown.
                NotificationRequestReason.PUBLIC_VPN -> {
                    if (granted) {
                        currentPayload?.let { PushRegistrationManager.refreshRegistration(this, it) }
                        startManagedPublicAccess()
                    } else {
                        showStatus(getString(R.string.status_notifications_permission_denied), true)
                        refreshAll()
                    }
                }

                NotificationRequestReason.SETTINGS -> {
                    if (granted) {
                        currentPayload?.let {
                            PushRegistrationManager.refreshRegistration(this, it)
                            ChatSyncManager.kickNow(this)
                        }
                    }
                    // A denial is shown as an error carrying the request hint; a grant is shown as
                    // success.
                    val message = if (granted) {
                        getString(R.string.status_notifications_enabled)
                    } else {
                        getString(R.string.status_notifications_request)
                    }
                    showStatus(message, !granted)
                    refreshAll()
                }

                null -> Unit
            }
            // Cleared after every result, the null case included, and the button label is redrawn
            // to match the new permission.
            pendingNotificationRequestReason = null
            refreshNotificationButton()
        }

    // Result of the system VPN consent screen. RESULT_OK starts the tunnel recorded in
    // pendingVpnPermissionMode; anything else shows that mode's denial message and refreshes.
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                when (pendingVpnPermissionMode) {
                    // Consent was just given, so the start is told not to prepare VpnService
                    // again.
                    VpnConnectMode.PUBLIC -> startManagedPublicAccess(skipVpnPermissionCheck = true)
                    VpnConnectMode.PRIVATE -> startNativeVpn()
                    null -> Unit
                }
            } else {
                showStatus(
                    when (pendingVpnPermissionMode) {
                        VpnConnectMode.PUBLIC -> getString(R.string.public_vpn_status_permission_denied)
                        VpnConnectMode.PRIVATE -> getString(R.string.native_vpn_status_permission_denied)
                        null -> getString(R.string.native_vpn_status_permission_denied)
                    },
                    true
                )
                refreshAll()
            }
            pendingVpnPermissionMode = null
        }

    private val overlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            completeOverlayPermissionFlow()
        }

    // Scanner result: contents are trimmed, and null or blank counts as cancelled. Otherwise the
    // text goes into the input and is loaded like a typed URL.
    private val qrScanLauncher =
        registerForActivityResult(ScanContract()) { result ->
            val scanned = result.contents?.trim().orEmpty()
            if (scanned.isBlank()) {
                showStatus(getString(R.string.status_qr_cancelled), false)
                return@registerForActivityResult
            }
            binding.bootstrapInput.setText(scanned)
            showStatus(getString(R.string.status_qr_loading), false)
            loadBootstrap(scanned)
        }

    // Order matters here: applySecureWindow runs before content is set, the binding exists before
    // any view is touched, and stored state is read before the shell renders. A deep link wins
    // over the saved workspace, since restoreSavedWorkspace runs only when handleInboundIntent
    // finds no usable URL.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSecurityManager.applySecureWindow(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.subtitle = null

        EmbeddedPublicXrayManager.init(this)
        // Turns the traffic overlay off and clears auto-recovery on every creation.
        freezePerformanceExtras()

        cachedWorkspaces = WorkspaceStore.list(this)
        currentPublicVpnState = PublicVpnStateStore.read(this)
        currentNativeVpnState = NativeVpnStateStore.read(this)
        currentSplitTunnelPolicy = SplitTunnelPolicyStore.read(this)
        currentPublicDpiProfile = PublicDpiProfileManager.current(this)
        configureChatUi()
        wireActions()
        setupTabs()
        WorkspaceSyncManager.ensureScheduled(this)
        registerDownloadReceiver()
        // The empty shell is drawn first so the screen is complete before any cached or fetched
        // profile arrives.
        renderShellWithoutPayload()
        if (!handleInboundIntent(intent, autoLoad = true)) {
            restoreSavedWorkspace()
        }
        // Applied once a restored profile is on screen; later renders keep the tab.
        applyNavigationIntent(intent)
    }

    // A new deep link reuses this instance: setIntent keeps getIntent current, the tab extra is
    // applied, and any bootstrap URL is loaded.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyNavigationIntent(intent)
        handleInboundIntent(intent, autoLoad = true)
    }

    // Each return to the screen re-registers the broadcast receiver, refreshes, queries the public
    // runtime and checks whether an unlock is needed.
    override fun onResume() {
        super.onResume()
        uiVisible = true
        registerPublicVpnReceiver()
        AppSecurityManager.applySecureWindow(this)
        refreshAll()
        refreshPublicStateAsync()
        ensureUnlockedIfNeeded()
    }

    // uiVisible is cleared first so a broadcast or chat poll still queued on the main thread does
    // nothing.
    override fun onPause() {
        uiVisible = false
        unregisterPublicVpnReceiver()
        stopChatPolling()
        super.onPause()
    }

    // shutdownNow drops queued background jobs and interrupts the running one; the posted refresh
    // and chat poll are removed as well.
    override fun onDestroy() {
        unregisterPublicVpnReceiver()
        unregisterDownloadReceiver()
        mainHandler.removeCallbacks(refreshRunnable)
        stopChatPolling()
        executor.shutdownNow()
        super.onDestroy()
    }

    // Attaches every listener once, from onCreate.
    private fun wireActions() {
        // The listener fires for both the checked and the unchecked button; only the newly checked
        // one is handled, and nothing happens before a profile is loaded.
        binding.connectModeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked || updatingModeToggle) return@addOnButtonCheckedListener
            val payload = currentPayload ?: return@addOnButtonCheckedListener
            when (checkedId) {
                binding.connectPublicButton.id -> {
                    VpnConnectionController.setMode(this@MainActivity, VpnConnectMode.PUBLIC)
                    refreshAll(payload)
                }
                binding.connectPrivateButton.id -> {
                    // Selecting the private route falls back to Public: re-check
                    // Public without re-entering this listener.
                    updatingModeToggle = true
                    try {
                        binding.connectModeToggle.check(binding.connectPublicButton.id)
                    } finally {
                        updatingModeToggle = false
                    }
                    VpnConnectionController.setMode(this@MainActivity, VpnConnectMode.PUBLIC)
                    refreshAll(payload)
                }
            }
        }
        // Maps the tab position to a MainScreenTab; any position other than VPN's or CHAT's counts
        // as settings.
        binding.mainTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showMainTab(
                    when (tab.position) {
                        MainScreenTab.VPN.index -> MainScreenTab.VPN
                        MainScreenTab.CHAT.index -> MainScreenTab.CHAT
                        else -> MainScreenTab.SETTINGS
                    },
                )
            }

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        })
        binding.loadButton.setOnClickListener { loadBootstrap(binding.bootstrapInput.textValue()) }
        binding.scanQrButton.setOnClickListener { startQrScan() }
        binding.savedWorkspacesButton.setOnClickListener { showSavedWorkspacesDialog() }

        binding.connectActionButton.setOnClickListener { startCurrentMode() }
        binding.secondaryActionButton.setOnClickListener { performSecondaryModeAction() }
        binding.choosePublicNodeButton.setOnClickListener { showPublicNodePicker() }
        binding.togglePublicRouteButton.setOnClickListener {
            PublicAccessManager.toggleMode(this, currentPayload)
            refreshAll()
        }
        binding.choosePublicProfileButton.setOnClickListener { showPublicProfilePicker() }
        binding.choosePrivateNodeButton.setOnClickListener { showPrivateNodePicker() }
        binding.checkUpdatesButton.setOnClickListener { checkForUpdates() }
        binding.toggleTrafficOverlayButton.setOnClickListener { toggleTrafficOverlay() }
        binding.manageSplitTunnelButton.setOnClickListener { showSplitTunnelModePicker() }
        binding.notificationSettingsButton.setOnClickListener {
            handleNotificationsSettingsAction()
        }
        binding.chatNotificationsSwitch.setOnCheckedChangeListener { switch, isChecked ->
            // Only react to user taps, not programmatic state changes.
            if (!switch.isPressed) return@setOnCheckedChangeListener
            // The choice is stored first, then chat sync is scheduled or cancelled to match.
            NotificationPreferencesStore.setChatMessagesEnabled(this, isChecked)
            if (isChecked) {
                ChatSyncManager.ensureScheduled(this)
                // With a loaded profile, refresh push registration and sync right away.
                currentPayload?.let { payload ->
                    PushRegistrationManager.refreshRegistration(this, payload)
                    ChatSyncManager.kickNow(this)
                }
                showStatus(getString(R.string.status_chat_notifications_enabled), false)
            } else {
                // Turning chat alerts off cancels both the periodic and the immediate sync jobs.
                ChatSyncManager.cancelPeriodic(this)
                ChatSyncManager.cancelImmediate(this)
                showStatus(getString(R.string.status_chat_notifications_disabled), false)
            }
            // Reads all three switches back from the store; the isPressed guard keeps these
            // programmatic changes from coming back in here.
            refreshNotificationPreferences()
        }
        // Same pressed-only guard as the chat switch; this one only stores the choice and reports
        // it.
        binding.updateNotificationsSwitch.setOnCheckedChangeListener { switch, isChecked ->
            if (!switch.isPressed) return@setOnCheckedChangeListener
            NotificationPreferencesStore.setAppUpdatesEnabled(this, isChecked)
            showStatus(
                if (isChecked) {
                    getString(R.string.status_update_notifications_enabled)
                } else {
                    getString(R.string.status_update_notifications_disabled)
                },
                false,
            )
            refreshNotificationPreferences()
        }
        binding.vpnAlertsSwitch.setOnCheckedChangeListener { switch, isChecked ->
            if (!switch.isPressed) return@setOnCheckedChangeListener
            NotificationPreferencesStore.setVpnAlertsEnabled(this, isChecked)
            showStatus(
                if (isChecked) {
                    getString(R.string.status_vpn_alerts_enabled)
                } else {
                    getString(R.string.status_vpn_alerts_disabled)
                },
                false,
            )
            refreshNotificationPreferences()
        }
        binding.batterySettingsButton.setOnClickListener { handleBatterySettingsAction() }
        binding.huaweiBackgroundHelpButton.setOnClickListener { openHuaweiBackgroundHelp() }

        binding.openDiagnosticsButton.setOnClickListener { DiagnosticsActivity.open(this) }
        binding.openSecurityButton.setOnClickListener { SecurityActivity.open(this) }
        binding.resetProfileButton.setOnClickListener { confirmLogoutProfile() }
        binding.chatReloadButton.setOnClickListener {
            loadChat(forceReload = true)
        }
        binding.chatRetryButton.setOnClickListener {
            loadChat(forceReload = true)
        }
        binding.chatSendButton.setOnClickListener {
            sendChatMessage()
        }
        // The send button follows the typed text: enabled only with a chat endpoint, non-blank
        // text and no send in progress.
        binding.chatInput.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(text: Editable?) {
                    binding.chatSendButton.isEnabled =
                        !currentChatApiUrl.isNullOrBlank() &&
                            !text.isNullOrBlank() &&
                            !chatSendInFlight
                }
            },
        )
    }

    // Selects the tab for currentMainTab and shows it; before a profile is loaded showMainTab
    // replaces this with settings.
    private fun setupTabs() {
        binding.mainTabs.getTabAt(currentMainTab.index)?.select()
        showMainTab(currentMainTab)
    }

    private fun hasLoadedProfile(): Boolean = currentPayload != null

    // Without a profile only the profile card is shown; with one, the tabs and settings card
    // appear and the profile card is hidden.
    private fun applyShellVisibility(hasProfile: Boolean) {
        binding.mainTabs.visibility = if (hasProfile) View.VISIBLE else View.GONE
        binding.profileCard.visibility = if (hasProfile) View.GONE else View.VISIBLE
        binding.settingsCard.visibility = if (hasProfile) View.VISIBLE else View.GONE
    }

    // Single place that switches tabs. Without a profile it forces settings and stops polling;
    // otherwise it shows one content pane, syncs the TabLayout, and starts or stops chat polling
    // for the chosen tab.
    private fun showMainTab(tab: MainScreenTab) {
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
        // Selecting a tab fires onTabSelected, which calls this method again; on that second call
        // the positions match, so it does not select again and the recursion ends.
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

    // Returns true when the intent carries a URL that resolves to a non-empty bootstrap URL,
    // whether or not it loads it. A true result keeps onCreate from restoring the saved workspace.
    private fun handleInboundIntent(intent: Intent?, autoLoad: Boolean): Boolean {
        val rawUrl = intent?.dataString ?: return false
        val resolvedUrl = BootstrapRepository.resolveBootstrapUrl(rawUrl)
        if (resolvedUrl.isBlank()) return false

        binding.bootstrapInput.setText(resolvedUrl)
        if (autoLoad) {
            pendingWorkspaceAutoEnter = true
            loadBootstrap(resolvedUrl)
        }
        return true
    }

    // Reads the OPEN_TAB extra: a missing extra leaves the tab as it is, and values are trimmed
    // and compared ignoring case. Example: " Chat " opens chat, and any unknown value opens the
    // VPN tab.
    private fun applyNavigationIntent(intent: Intent?) {
        val requestedTab = intent?.getStringExtra("ru.minovel.vpn.extra.OPEN_TAB")?.trim() ?: return
        val targetTab = when (requestedTab.lowercase()) {
            "chat" -> MainScreenTab.CHAT
            "settings" -> MainScreenTab.SETTINGS
            else -> MainScreenTab.VPN
        }
        currentMainTab = targetTab
        // The intent may arrive before the layout is inflated
        if (this::binding.isInitialized) {
            showMainTab(targetTab)
        }
    }

    // Picks the workspace marked active, else the first one. Its cached JSON is rendered at once,
    // then the same URL is fetched again; with no workspaces nothing happens here.
    private fun restoreSavedWorkspace() {
        cachedWorkspaces = WorkspaceStore.list(this)
        val workspace = cachedWorkspaces.firstOrNull { it.isActive } ?: cachedWorkspaces.firstOrNull()
        val url = workspace?.bootstrapUrl.orEmpty()
        val rawJson = workspace?.rawJson.orEmpty()

        if (url.isNotBlank()) {
            binding.bootstrapInput.setText(url)
        }

        if (rawJson.isNotBlank()) {
            // A cache that fails to parse is skipped without a message; the fetch below can still
            // render a fresh profile.
            runCatching { BootstrapParser.parse(rawJson) }.onSuccess {
                renderPayload(it, fromCache = true)
            }
        }

        if (url.isNotBlank()) {
            loadBootstrap(url)
        }
    }

    // Resolves the input, fetches on the executor and finishes on the main thread. Success saves
    // the workspace, starts workspace sync, push registration and chat sync, checks for an app
    // update notice, and renders; failure falls back to the cached profile for that URL, else the
    // empty shell.
    private fun loadBootstrap(rawInput: String) {
        val url = BootstrapRepository.resolveBootstrapUrl(rawInput)
        if (url.isBlank()) {
            showStatus(getString(R.string.status_input_required), isError = true)
            return
        }

        setLoading(true)
        executor.execute {
            try {
                val envelope = BootstrapRepository.fetchEnvelope(url)
                runOnUiThread {
                    setLoading(false)
                    // Checked before the save so it reflects the stored state from before this
                    // fetch; a new workspace gets the greeting status.
                    val wasNewWorkspace = !WorkspaceStore.contains(this, envelope.resolvedUrl)
                    WorkspaceStore.save(this, envelope)
                    reloadCachedWorkspaces()
                    WorkspaceSyncManager.kickNow(this)
                    PushRegistrationManager.refreshRegistration(this, envelope.payload)
                    ChatSyncManager.kickNow(this)
                    MinoVelNotificationManager.maybeNotifyAppUpdate(this, envelope.payload)
                    // The input shows the URL from the envelope, which may differ from what was
                    // typed.
                    binding.bootstrapInput.setText(envelope.resolvedUrl)
                    renderPayload(envelope.payload, fromCache = false, firstGreeting = wasNewWorkspace)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    setLoading(false)
                    // The fallback looks up the URL resolved from the input, since a failed fetch
                    // gives no envelope.
                    val cached = WorkspaceStore.cachedPayload(this, url)
                    if (cached != null) {
                        renderPayload(cached, fromCache = true)
                        showStatus(getString(R.string.status_network_cache_loaded), isError = false)
                    } else {
                        renderShellWithoutPayload()
                        showStatus(getString(R.string.status_bootstrap_failed), isError = true)
                    }
                }
            }
        }
    }

    private fun renderPayload(payload: BootstrapPayload, fromCache: Boolean) {
        renderPayload(payload, fromCache, firstGreeting = false)
    }

    // Installs the payload and redraws. The first payload opens the VPN tab, later ones keep the
    // current tab. Status order: greeting for a new workspace, then cached, then synced. A pending
    // update check waiting for this payload is finished last.
    private fun renderPayload(payload: BootstrapPayload, fromCache: Boolean, firstGreeting: Boolean) {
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
                firstGreeting -> getString(R.string.status_greeting, displayNameOf(payload))
                fromCache -> getString(R.string.status_cached_workspace_ready)
                else -> getString(R.string.status_workspace_synced)
            },
            isError = false
        )
        // A direct refresh instead of refreshAll cancels any queued one, so the screen matches the
        // new payload before this method returns.
        refreshImmediately(payload)
        applyWorkspaceDefaults()
        finishPendingUpdateCheck(payload)
    }

    // Drops the profile and everything tied to it: runtime snapshots, both tunnel states, node
    // health, chat and the profile buttons. Split tunnelling stays editable with no profile
    // loaded.
    private fun renderShellWithoutPayload() {
        currentPayload = null
        applyShellVisibility(hasProfile = false)
        publicRuntimeSnapshot = null
        privateRuntimeSnapshot = null
        currentPublicVpnState = PublicVpnState(
            running = false,
            nodeId = null,
            nodeLabel = null,
            mode = null,
            message = null,
            latencyMs = null,
            dataplaneOk = false,
            lastProbeAt = 0L,
            updatedAt = 0L
        )
        currentNativeVpnState = NativeVpnState(
            running = false,
            mode = null,
            message = null,
            updatedAt = 0L
        )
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

    // Coalesces repeated refresh requests into a single posted refresh.
    private fun refreshAll(payload: BootstrapPayload? = currentPayload) {
        // Example: three calls before the main loop runs lead to one refreshNow with the payload
        // from the last call; a null argument falls back to currentPayload.
        pendingRefreshPayload = payload ?: currentPayload
        if (refreshScheduled) {
            return
        }
        refreshScheduled = true
        mainHandler.post(refreshRunnable)
    }

    // Cancels any posted refresh and renders now, for callers that need the screen updated before
    // they go on.
    private fun refreshImmediately(payload: BootstrapPayload? = currentPayload) {
        pendingRefreshPayload = null
        if (refreshScheduled) {
            mainHandler.removeCallbacks(refreshRunnable)
            refreshScheduled = false
        }
        refreshNow(payload)
    }

    // Without a payload it falls back to the empty shell. Otherwise it redraws tabs, mode toggle,
    // public cards, chat and settings, and on the chat tab asks for an incremental chat load.
    private fun refreshNow(payload: BootstrapPayload? = currentPayload) {
        if (payload == null) {
            renderShellWithoutPayload()
            return
        }
        showMainTab(currentMainTab)
        refreshModeToggle(payload)
        refreshPublicUi(payload)
        refreshChatTab(payload)
        binding.checkUpdatesButton.isEnabled = true
        binding.notificationSettingsButton.isEnabled = true
        binding.openDiagnosticsButton.isEnabled = true
        binding.openSecurityButton.isEnabled = true
        binding.resetProfileButton.isEnabled = true
        refreshSplitTunnelSettings()
        refreshNotificationButton()
        refreshNotificationPreferences()
        refreshTrafficOverlayButton()
        refreshBatteryStatus()
        if (currentMainTab == MainScreenTab.CHAT) {
            // forceReload false means a fetch already running is not started again.
            loadChat(forceReload = false)
        }
    }

    private fun refreshSavedWorkspacesButton() {
        binding.savedWorkspacesButton.visibility = View.GONE
        binding.savedWorkspacesButton.isEnabled = false
    }

    private fun reloadCachedWorkspaces() {
        cachedWorkspaces = WorkspaceStore.list(this)
    }

    // stackFromEnd keeps the newest messages at the bottom of the list.
    private fun configureChatUi() {
        binding.chatMessagesList.layoutManager = LinearLayoutManager(this).apply {
            stackFromEnd = true
        }
        binding.chatMessagesList.adapter = chatAdapter
    }

    // The label depends only on the permission; below API 33 it always reads as enabled.
    private fun refreshNotificationButton() {
        val notificationsGranted = notificationsGranted()
        binding.notificationSettingsButton.text =
            if (notificationsGranted) {
                getString(R.string.action_notifications_enabled)
            } else {
                getString(R.string.action_enable_notifications)
            }
    }

    // Writes the stored values into the switches; their listeners ignore these changes because the
    // switches are not pressed.
    private fun refreshNotificationPreferences() {
        val preferences = NotificationPreferencesStore.read(this)
        binding.chatNotificationsSwitch.isChecked = preferences.chatMessagesEnabled
        binding.updateNotificationsSwitch.isChecked = preferences.appUpdatesEnabled
        binding.vpnAlertsSwitch.isChecked = preferences.vpnAlertsEnabled
    }

    // Status text and button label follow whether the app is exempt from battery optimization; the
    // extra help row is shown only when the status flags that device family.
    private fun refreshBatteryStatus() {
        val status = BatteryOptimizationManager.status(this)
        binding.batteryStatusText.text =
            if (status.ignoringOptimizations) {
                getString(R.string.battery_status_unrestricted)
            } else {
                getString(R.string.battery_status_restricted)
            }
        binding.batterySettingsButton.text =
            if (status.ignoringOptimizations) {
                getString(R.string.action_open_background_settings)
            } else {
                getString(R.string.action_disable_battery_optimization)
            }
        binding.huaweiBackgroundHelpText.visibility = if (status.huaweiLike) View.VISIBLE else View.GONE
        binding.huaweiBackgroundHelpButton.visibility = if (status.huaweiLike) View.VISIBLE else View.GONE
    }

    // Runtime notification permission exists only from API 33 on.
    private fun notificationsGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    // Already granted: reports it and refreshes push registration. Otherwise, on API 33 and later,
    // asks for the permission with reason SETTINGS; below 33 there is nothing to ask for.
    private fun handleNotificationsSettingsAction() {
        if (notificationsGranted()) {
            showStatus(getString(R.string.status_notifications_enabled), false)
            currentPayload?.let { payload ->
                PushRegistrationManager.refreshRegistration(this, payload)
                ChatSyncManager.kickNow(this)
            }
            refreshNotificationButton()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pendingNotificationRequestReason = NotificationRequestReason.SETTINGS
            notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            showStatus(getString(R.string.status_notifications_enabled), false)
        }
    }

    // The status is read before requestBestEffort, so the message describes the state the user
    // started from.
    private fun handleBatterySettingsAction() {
        val status = BatteryOptimizationManager.status(this)
        BatteryOptimizationManager.requestBestEffort(this)
        showStatus(
            if (status.ignoringOptimizations) {
                getString(R.string.status_battery_settings_opened)
            } else {
                getString(R.string.status_battery_request_started)
            },
            false
        )
    }

    private fun openHuaweiBackgroundHelp() {
        BatteryOptimizationManager.openHuaweiHelp(this)
        showStatus(getString(R.string.status_huawei_background_help_opened), false)
    }

    // Derives the chat endpoint from the payload and sets title, subtitle, buttons and empty
    // state. Subtitle order: no profile, chat missing or disabled, no URL, push enabled without
    // notification permission, then the normal subtitle.
    private fun refreshChatTab(payload: BootstrapPayload?) {
        val chatConfig = ChatEndpointResolver.resolveConfig(payload)
        val chatApiUrl = ChatEndpointResolver.resolveApiUrl(payload)
        currentChatApiUrl = chatApiUrl
        currentChatRoomTitle = chatConfig?.title?.takeIf { it.isNotBlank() } ?: getString(R.string.chat_tab_title)
        binding.chatTitleText.text = currentChatRoomTitle
        binding.chatSubtitleText.text =
            when {
                payload == null -> getString(R.string.chat_empty_profile_required)
                chatConfig == null || !chatConfig.enabled -> getString(R.string.chat_status_missing)
                chatApiUrl.isNullOrBlank() -> getString(R.string.chat_status_missing)
                chatConfig.pushEnabled && !notificationsGranted() -> getString(R.string.chat_status_notifications_hint)
                else -> getString(R.string.chat_tab_subtitle)
            }
        binding.chatReloadButton.isEnabled = !chatApiUrl.isNullOrBlank()
        binding.chatSendButton.isEnabled = !chatApiUrl.isNullOrBlank() && binding.chatInput.textValue().isNotBlank() && !chatSendInFlight
        // No endpoint: show the empty state, clear the messages and reset the latest id, so a
        // later endpoint starts with a full fetch.
        if (chatApiUrl.isNullOrBlank()) {
            binding.chatProgressBar.visibility = View.GONE
            binding.chatContentState.visibility = View.GONE
            binding.chatEmptyState.visibility = View.VISIBLE
            binding.chatEmptyTitleText.setText(R.string.chat_empty_title)
            binding.chatEmptyText.text =
                if (payload == null) {
                    getString(R.string.chat_empty_profile_required)
                } else {
                    getString(R.string.chat_status_missing)
                }
            chatAdapter.submit(emptyList())
            currentChatLatestId = 0L
            currentChatRoomTitle = chatConfig?.title?.takeIf { it.isNotBlank() } ?: getString(R.string.chat_tab_title)
        } else {
            binding.chatContentState.visibility = View.VISIBLE
            binding.chatEmptyState.visibility = View.GONE
        }
    }

    // Fetches messages only while the chat tab is shown. A blank endpoint redraws the empty state;
    // a running fetch blocks another unless forceReload is set, which also refetches from id 0.
    private fun loadChat(forceReload: Boolean = false) {
        if (currentMainTab != MainScreenTab.CHAT) {
            return
        }
        val chatApiUrl = currentChatApiUrl.orEmpty()
        if (chatApiUrl.isBlank()) {
            refreshChatTab(currentPayload)
            return
        }
        if (chatLoadInFlight && !forceReload) {
            return
        }
        chatLoadInFlight = true
        binding.chatProgressBar.isVisible = true
        showStatus(getString(R.string.chat_status_loading), false)
        // Example: after a load that ended at latest id 40, the next call sends sinceId 40 and
        // appends what comes back; forceReload sends 0 and replaces the list.
        val afterId = if (forceReload) 0L else currentChatLatestId
        executor.execute {
            runCatching {
                ParticipantChatRepository.fetch(
                    apiUrl = chatApiUrl,
                    sinceId = afterId
                )
            }.onSuccess { snapshot ->
                mainHandler.post {
                    chatLoadInFlight = false
                    binding.chatProgressBar.isVisible = false
                    binding.chatEmptyState.isVisible = false
                    binding.chatContentState.isVisible = true
                    // An incremental fetch brings only the newer messages; they follow those shown.
                    val messages = if (afterId > 0L) chatAdapter.messages + snapshot.messages else snapshot.messages
                    binding.chatSubtitleText.text = if (messages.isEmpty()) {
                        getString(R.string.chat_empty_room)
                    } else {
                        snapshot.participantDisplayName
                            ?.takeIf { it.isNotBlank() }
                            ?.let { getString(R.string.status_greeting, it) }
                            ?: getString(R.string.chat_tab_subtitle)
                    }
                    renderChatMessages(messages)
                    // Kept for the next incremental fetch; a blank room title from the server
                    // falls back to the title already on screen.
                    currentChatLatestId = snapshot.latestId
                    currentChatRoomTitle = snapshot.roomTitle.ifBlank {
                        binding.chatTitleText.text?.toString().orEmpty()
                    }
                    // Tells the sync manager which message the user has seen in the foreground,
                    // with the default title if the room title is still blank.
                    ChatSyncManager.recordForegroundSeen(
                        context = this@MainActivity,
                        apiUrl = chatApiUrl,
                        latestMessageId = snapshot.latestId,
                        roomTitle = currentChatRoomTitle.ifBlank {
                            getString(R.string.chat_tab_title)
                        }
                    )
                    showStatus(getString(R.string.chat_status_ready), false)
                }
            }.onFailure { error ->
                mainHandler.post {
                    // On failure the message list gives way to the empty state, showing the error
                    // text or a generic one.
                    chatLoadInFlight = false
                    binding.chatProgressBar.isVisible = false
                    binding.chatContentState.isVisible = false
                    binding.chatEmptyState.isVisible = true
                    binding.chatEmptyTitleText.text = getString(R.string.chat_empty_title)
                    binding.chatEmptyText.text =
                        error.message.orEmpty().ifBlank { getString(R.string.chat_status_failed) }
                    showStatus(getString(R.string.chat_status_failed), isError = true)
                }
            }
        }
    }

    // Shows the list and scrolls to the last message when there is one.
    private fun renderChatMessages(messages: List<ParticipantChatMessage>) {
        chatAdapter.submit(messages)
        if (messages.isNotEmpty()) {
            binding.chatMessagesList.scrollToPosition(messages.lastIndex)
        }
    }

    // Sends the trimmed text, one send at a time. The button is disabled meanwhile; success clears
    // the input and forces a full reload, failure shows the error under the composer and keeps the
    // text.
    private fun sendChatMessage() {
        val chatApiUrl = currentChatApiUrl.orEmpty()
        val text = binding.chatInput.textValue().trim()
        if (chatApiUrl.isBlank() || text.isBlank() || chatSendInFlight) {
            return
        }
        chatSendInFlight = true
        binding.chatSendButton.isEnabled = false
        binding.chatComposerLayout.error = null
        showStatus(getString(R.string.chat_status_sending), false)
        executor.execute {
            runCatching {
                ParticipantChatRepository.send(
                    apiUrl = chatApiUrl,
                    text = text
                )
            }.onSuccess {
                mainHandler.post {
                    chatSendInFlight = false
                    binding.chatSendButton.isEnabled = true
                    binding.chatInput.setText("")
                    showStatus(getString(R.string.chat_status_sent), false)
                    loadChat(forceReload = true)
                }
            }.onFailure { error ->
                mainHandler.post {
                    chatSendInFlight = false
                    // chatApiUrl is the value captured when the send began, not the current
                    // endpoint.
                    binding.chatSendButton.isEnabled = chatApiUrl.isNotBlank()
                    binding.chatComposerLayout.error =
                        error.message.orEmpty().ifBlank { getString(R.string.chat_status_send_failed) }
                    showStatus(getString(R.string.chat_status_send_failed), isError = true)
                }
            }
        }
    }

    // Removing first leaves at most one pending poll, however often this is called.
    private fun scheduleChatPolling() {
        mainHandler.removeCallbacks(chatPollRunnable)
        mainHandler.postDelayed(chatPollRunnable, CHAT_POLL_INTERVAL_MS)
    }

    private fun stopChatPolling() {
        mainHandler.removeCallbacks(chatPollRunnable)
    }

    // Memory only; the error paths write PublicVpnStateStore themselves where the state must be
    // kept.
    private fun updatePublicState(newState: PublicVpnState) {
        currentPublicVpnState = newState
    }

    private fun updateNativeState(newState: NativeVpnState) {
        currentNativeVpnState = newState
    }

    // Resolves the selected public plan under the current DPI profile and redraws the public card
    // and connection card from it.
    private fun refreshPublicUi(payload: BootstrapPayload) {
        val publicPlan = VpnConnectionController.selectedPublicPlan(
            context = this,
            payload = payload,
            profileOverride = currentPublicDpiProfile
        )
        val privateVpnActive = isPrivateVpnActive()
        refreshPublicCard(payload, publicPlan)
        refreshConnectionCard(publicPlan, currentPublicVpnState, privateVpnActive)
    }

    // Public is enabled only when the profile has public nodes; private is always disabled and the
    // mode is set to PUBLIC on each refresh. The guard keeps this check from re-entering the
    // toggle listener.
    private fun refreshModeToggle(payload: BootstrapPayload) {
        val hasPublic = payload.publicProfile.nodes.isNotEmpty()
        binding.connectPublicButton.isEnabled = hasPublic
        binding.connectPrivateButton.isEnabled = false
        VpnConnectionController.setMode(this, VpnConnectMode.PUBLIC)
        updatingModeToggle = true
        try {
            binding.connectModeToggle.check(binding.connectPublicButton.id)
        } finally {
            updatingModeToggle = false
        }
    }

    private fun refreshConnectionCard(
        publicPlan: PublicAccessPlan?,
        publicState: PublicVpnState,
        privateVpnActive: Boolean
    ) {
        refreshPublicConnection(publicPlan, publicState, privateVpnActive)
    }

    // Connection card for the public tunnel. running is true when either the runtime snapshot or
    // the stored state says so; ready also needs dataplaneOk. Example: running with dataplaneOk
    // false shows the connecting text.
    private fun refreshPublicConnection(
        plan: PublicAccessPlan?,
        persistedState: PublicVpnState,
        privateActive: Boolean,
    ) {
        val runtime = publicRuntimeSnapshot
        val running = runtime?.running == true || persistedState.running
        val ready = running && persistedState.dataplaneOk
        binding.connectionStateText.text = when {
            plan == null -> getString(R.string.public_access_not_selected)
            ready -> getString(R.string.public_vpn_status_connected)
            running -> getString(R.string.public_vpn_status_connecting)
            else -> getString(R.string.main_public_state)
        }
        // Detail order: no plan, latency when ready, ready, connecting, stored message, hint to
        // switch while the private tunnel runs, then the node hint.
        binding.connectionDetailText.text = when {
            plan == null -> getString(R.string.main_public_detail_empty)
            ready && persistedState.latencyMs != null -> getString(
                R.string.public_access_auto_probe_ok,
                persistedState.latencyMs,
            )
            ready -> getString(R.string.public_access_auto_connected)
            running -> getString(R.string.public_access_auto_connecting)
            !persistedState.message.isNullOrBlank() -> persistedState.message.orEmpty()
            privateActive -> getString(R.string.public_vpn_switch_hint)
            else -> getString(R.string.public_nodes_hint)
        }
        // Connect reads as reconnect while the tunnel runs; stop is shown and enabled while either
        // tunnel is active.
        binding.connectActionButton.text = if (runtime?.running == true || persistedState.running) {
            getString(R.string.connect_action_reconnect_public)
        } else {
            getString(R.string.connect_action_connect)
        }
        binding.connectActionButton.isEnabled = plan != null
        binding.secondaryActionButton.visibility =
            if (runtime?.running == true || persistedState.running || privateActive) View.VISIBLE else View.GONE
        binding.secondaryActionButton.text = getString(R.string.connect_action_stop)
        binding.secondaryActionButton.isEnabled = runtime?.running == true || persistedState.running || privateActive

        // Probe the selected node even when another tunnel is currently the primary VPN.
        triggerPublicProbeIfNeeded(
            plan = plan,
            runtime = runtime ?: fallbackPublicRuntime(persistedState, plan),
            state = persistedState,
        )
    }

    private fun refreshPrivateConnection() {
        val node = selectedCorpNodeWithConfig()
        val state = currentNativeVpnState
        val runtime = privateRuntimeSnapshot
        val publicActive = isPublicVpnActive()
        binding.connectionStateText.text = when {
            node == null -> getString(R.string.native_vpn_status_missing_config)
            runtime?.backendRunning == true || runtime?.androidVpnActive == true ->
                EmbeddedAmneziaManager.describeStatus(this, runtime, runtime.activeNodeLabel ?: node.label)
            state.running -> getString(R.string.native_vpn_status_system_inactive)
            else -> state.message ?: getString(R.string.native_vpn_status_idle)
        }
        binding.connectionDetailText.text = when {
            node == null -> getString(R.string.main_private_detail_empty)
            else -> buildString {
                append(node.label)
                node.endpoint?.host?.let { host ->
                    append(" • ")
                    append(host)
                    node.endpoint?.port?.let { port -> append(":").append(port) }
                }
                node.dnsVip?.let { dns ->
                    append("\n")
                    append(getString(R.string.label_dns))
                    append(": ")
                    append(dns)
                }
                if (node.allowedIps.isNotEmpty()) {
                    append("\n")
                    append(getString(R.string.label_routes))
                    append(": ")
                    append(node.allowedIps.joinToString())
                }
                if (
                    publicActive &&
                    runtime?.backendRunning != true &&
                    runtime?.androidVpnActive != true &&
                    !state.running
                ) {
                    append("\n")
                    append(getString(R.string.private_vpn_switch_hint))
                }
            }
        }
        binding.connectActionButton.text = if (node != null) {
            getString(R.string.native_vpn_start_awg_node, node.label)
        } else {
            getString(R.string.native_vpn_start_awg)
        }
        binding.connectActionButton.isEnabled = node != null
        binding.secondaryActionButton.visibility = View.VISIBLE
        binding.secondaryActionButton.text = getString(R.string.connect_action_stop)
        binding.secondaryActionButton.isEnabled =
            runtime?.backendRunning == true || runtime?.androidVpnActive == true || state.running
    }

    // Node label: the stored label while connected, else the plan's node, else not selected. Route
    // text prefers latency, then the connection message, then hints. The node, route and profile
    // buttons stay hidden.
    private fun refreshPublicCard(payload: BootstrapPayload, plan: PublicAccessPlan?) {
        val runtime = publicRuntimeSnapshot
        val connected = runtime?.running == true || currentPublicVpnState.running
        binding.publicNodeValue.text = currentPublicVpnState.nodeLabel
            ?.takeIf { it.isNotBlank() && connected }
            ?: plan?.node?.label
            ?: getString(R.string.public_access_not_selected)
        binding.publicRouteValue.text = when {
            // With no plan and no public nodes the empty detail is shown; with nodes but no plan
            // the generic empty text is the last case below.
            plan == null && payload.publicProfile.nodes.isEmpty() -> getString(R.string.main_public_detail_empty)
            connected && currentPublicVpnState.dataplaneOk && currentPublicVpnState.latencyMs != null ->
                getString(R.string.public_access_auto_probe_ok, currentPublicVpnState.latencyMs ?: 0L)
            connected ->
                currentPublicVpnState.message ?: getString(R.string.public_access_auto_connecting)
            plan != null -> getString(R.string.public_nodes_hint)
            else -> getString(R.string.public_access_empty)
        }
        binding.choosePublicNodeButton.visibility = View.GONE
        binding.togglePublicRouteButton.visibility = View.GONE
        binding.choosePublicProfileButton.visibility = View.GONE
        renderPublicNodeList(payload, plan)
        // Throttled to one round per 30 s, so running it on every refresh adds little work.
        refreshPublicNodeHealthAsync(payload)
    }

    // Rebuilds one card per public node on every call. runtimeNodeId marks the node in use only
    // while the public tunnel is active; preferredNodeId marks the plan's node.
    private fun renderPublicNodeList(
        payload: BootstrapPayload,
        currentPlan: PublicAccessPlan?,
    ) {
        val nodes = payload.publicProfile.nodes
        binding.publicNodesTitleText.visibility = if (nodes.isNotEmpty()) View.VISIBLE else View.GONE
        binding.publicNodesContainer.removeAllViews()
        val runtimeNodeId = if (isPublicVpnActive()) currentPublicVpnState.nodeId ?: currentPlan?.node?.nodeId else null
        val preferredNodeId = currentPlan?.node?.nodeId

        val inflater = LayoutInflater.from(this)
        nodes.forEach { node ->
            val itemView = inflater.inflate(
                R.layout.item_public_node_status,
                binding.publicNodesContainer,
                false,
            )
            // Width 0 with column weight 1 makes the cards in a row share its width equally.
            itemView.layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(0, 0, 8, 8)
            }

            val card = itemView as MaterialCardView
            val label = itemView.findViewById<TextView>(R.id.nodeLabelText)!!
            val status = itemView.findViewById<TextView>(R.id.nodeStatusText)!!
            val healthState = publicNodeHealth[node.nodeId]
            val isRuntime = runtimeNodeId != null && runtimeNodeId == node.nodeId
            val isPreferred = preferredNodeId != null && preferredNodeId == node.nodeId

            label.text = compactPublicNodeLabel(node)
            // Status order: no measurement yet, then reachable with latency as active, selected or
            // ready, then reachable without latency, then unreachable. Example: reachable, in use,
            // 42 ms gives the active ping text with 42.
            status.text = when {
                healthState == null -> getString(R.string.public_node_status_measuring)
                healthState.reachable && isRuntime && healthState.latencyMs != null -> getString(
                    R.string.public_node_status_active_ping,
                    healthState.latencyMs,
                )
                healthState.reachable && isPreferred && healthState.latencyMs != null -> getString(
                    R.string.public_node_status_selected_ping,
                    healthState.latencyMs,
                )
                healthState.reachable && healthState.latencyMs != null -> getString(
                    R.string.public_node_status_ready_ping,
                    healthState.latencyMs,
                )
                healthState.reachable && isRuntime -> getString(R.string.public_node_status_active)
                healthState.reachable && isPreferred -> getString(R.string.public_node_status_selected)
                healthState.reachable -> getString(R.string.public_node_status_ready)
                else -> getString(R.string.public_node_status_unreachable)
            }

            // The node in use is never clickable. While a latency round runs, nodes known to be
            // unreachable are disabled too; between rounds every other node is enabled, reachable
            // or not.
            val enabled = !isRuntime && (!publicNodeProbeInFlight || healthState?.reachable != false)
            card.isEnabled = enabled
            card.isClickable = enabled
            card.isFocusable = enabled
            // Unreachable nodes are dimmed; the node in use or preferred gets a thicker outline in
            // the primary colour.
            card.alpha = if (healthState?.reachable == false) 0.6f else 1f
            val defaultStroke = MaterialColors.getColor(card, com.google.android.material.R.attr.colorOutlineVariant)
            val activeStroke = MaterialColors.getColor(card, com.google.android.material.R.attr.colorPrimary)
            // strokeWidth is in pixels, so 3 and 1 are not scaled by screen density.
            card.strokeWidth = if (isRuntime || isPreferred) {
                3
            } else {
                1
            }
            card.strokeColor = if (isRuntime || isPreferred) {
                activeStroke
            } else {
                defaultStroke
            }
            // The listener checks enabled as it was when the card was built.
            card.setOnClickListener {
                if (enabled) {
                    selectAndConnectPublicNode(node)
                }
            }
            binding.publicNodesContainer.addView(itemView)
        }
    }

    // Selecting a public node reconnects the active public tunnel, otherwise starts it.
    private fun selectAndConnectPublicNode(node: PublicNode) {
        // The preference is stored before the start below, which resolves its plan through
        // VpnConnectionController afterwards.
        PublicAccessManager.setPreferredNode(this, node)
        PublicAccessManager.setPreferredMode(this, PublicAccessManager.manualPreferredMode(node))
        PublicAccessManager.clearActivePlan(this)
        showStatus(getString(R.string.public_node_switching, node.label), false)
        refreshAll()
        if (isPublicVpnActive()) {
            restartPublicOnSelectedNode()
        } else {
            requestPublicVpnStart()
        }
    }

    // Increasing the generation makes any start or probe still running for the old node drop its
    // result; the tunnel is stopped on the executor and started again without another consent
    // check.
    private fun restartPublicOnSelectedNode() {
        publicProbeInFlight = false
        publicConnectionGeneration.incrementAndGet()
        executor.execute {
            runCatching { EmbeddedPublicXrayManager.stop(this) }
            runOnUiThread {
                refreshAll()
                startManagedPublicAccess(skipVpnPermissionCheck = true)
            }
        }
    }

    // Measures every public node with a TCP connect on the executor, at most once per 30 s unless
    // forced. Results go into a new map that replaces the old one on the main thread; a node with
    // no latency counts as unreachable.
    private fun refreshPublicNodeHealthAsync(payload: BootstrapPayload, force: Boolean = false) {
        if (payload.publicProfile.nodes.isEmpty()) return
        val now = System.currentTimeMillis()
        if (!force && (publicNodeProbeInFlight || now - publicNodeProbeAt < 30_000L)) return
        publicNodeProbeInFlight = true
        publicNodeProbeAt = now
        executor.execute {
            val snapshot = linkedMapOf<Int, PublicNodeHealth>()
            payload.publicProfile.nodes.forEach { node ->
                val plan = PublicAccessManager.manualPlanForNode(this, payload, node)
                val latency = measurePublicNodeLatency(plan)
                snapshot[node.nodeId] = PublicNodeHealth(latency, latency != null, System.currentTimeMillis())
            }
            runOnUiThread {
                publicNodeHealth.clear()
                publicNodeHealth.putAll(snapshot)
                publicNodeProbeInFlight = false
                // Redraws with the profile current at that moment, which may differ from the one
                // measured.
                currentPayload?.let { selectedPayload -> renderPublicNodeList(selectedPayload, currentPublicPlan()) }
            }
        }
    }

    // TCP connect time in milliseconds to the node's plan endpoint, or null when there is no plan,
    // endpoint, port or host, or the connect fails or takes over 1.5 s.
    private fun measurePublicNodeLatency(plan: PublicAccessPlan?): Int? {
        val endpoint = plan?.endpoint ?: return null
        val port = endpoint.port ?: return null
        val host = endpoint.host?.trim().orEmpty()
        if (host.isBlank()) return null
        return runCatching {
            val started = System.nanoTime()
            // InetSocketAddress resolves the host before connect, so lookup time is measured but
            // not limited by the 1.5 s timeout. Nanoseconds become whole milliseconds, at least 1:
            // a 0.8 ms connect reports 1.
            Socket().use { socket -> socket.connect(InetSocketAddress(host, port), 1_500) }
            (((System.nanoTime() - started) / 1_000_000L).toInt()).coerceAtLeast(1)
        }.getOrNull()
    }

    private fun refreshPrivateCard(payload: BootstrapPayload) {
        val selectedNode = selectedCorpNodeWithConfig()
        binding.privateNodeValue.text = selectedNode?.label ?: getString(R.string.native_vpn_node_not_selected)
        binding.privateHintText.text = if (selectedNode != null) {
            getString(R.string.native_vpn_subtitle_node, selectedNode.label)
        } else {
            getString(R.string.native_vpn_subtitle_unavailable)
        }
        binding.privateRoutesText.text = if (selectedNode == null) {
            ""
        } else {
            buildString {
                selectedNode.dnsVip?.let { dns ->
                    append(getString(R.string.label_dns)); append(": "); append(dns)
                }
                if (selectedNode.allowedIps.isNotEmpty()) {
                    if (isNotBlank()) append("\n")
                    append(getString(R.string.label_routes)); append(": "); append(selectedNode.allowedIps.joinToString())
                }
            }
        }
        binding.choosePrivateNodeButton.isEnabled = payload.corpProfile.nodes.any { !it.configIni.isNullOrBlank() }
    }

    private fun refreshSplitTunnelSettings() {
        binding.splitTunnelSummaryText.text = SplitTunnelPolicyStore.summary(this, currentSplitTunnelPolicy)
        binding.manageSplitTunnelButton.isEnabled = true
    }

    // The main connect button always goes to the public tunnel.
    private fun startCurrentMode() {
        requestPublicVpnStart()
    }

    // Stops whichever tunnel is active, public first; with neither active it still asks the public
    // tunnel to stop.
    private fun performSecondaryModeAction() {
        when {
            isPublicVpnActive() -> stopManagedPublicAccess()
            isPrivateVpnActive() -> stopNativeVpn()
            else -> stopManagedPublicAccess()
        }
    }

    private fun requestNativeVpnStart() {
        if (selectedCorpNodeWithConfig() == null) {
            val text = getString(R.string.native_vpn_status_missing_config)
            showStatus(text, true)
            refreshAll()
            return
        }
        showStatus(getString(R.string.native_vpn_status_starting), false)
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startNativeVpn()
        } else {
            pendingVpnPermissionMode = VpnConnectMode.PRIVATE
            vpnPermissionLauncher.launch(intent)
        }
    }

    // Checks that a plan with a config exists, then asks for VPN consent. VpnService.prepare
    // returns null when consent is already held, so the start runs at once; otherwise the consent
    // screen opens and vpnPermissionLauncher resumes with PUBLIC recorded.
    private fun requestPublicVpnStart() {
        val plan = currentResolvedPublicPlan()
        if (plan == null) {
            showStatus(getString(R.string.public_access_not_selected), true)
            refreshAll()
            return
        }
        if (plan.configJson.isNullOrBlank()) {
            showStatus(getString(R.string.public_vpn_status_missing_config_node, plan.node.label), true)
            refreshAll()
            return
        }
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startManagedPublicAccess(skipVpnPermissionCheck = true)
        } else {
            pendingVpnPermissionMode = VpnConnectMode.PUBLIC
            vpnPermissionLauncher.launch(intent)
        }
    }

    // Starts the private tunnel on the executor after stopping the public one if needed. A failure
    // is written to NativeVpnStateStore, shown and raised as a VPN alert, with its detail cut to
    // 220 characters.
    private fun startNativeVpn() {
        val selectedNode = selectedCorpNodeWithConfig()
        if (selectedNode == null) {
            val text = getString(R.string.native_vpn_status_missing_config)
            showStatus(text, true)
            refreshAll()
            return
        }
        executor.execute {
            try {
                val conflictMessage = stopOppositeVpnForStart(VpnConnectMode.PRIVATE)
                val state = EmbeddedAmneziaManager.start(this, selectedNode)
                runOnUiThread {
                    updateNativeState(state)
                    // A switch message from stopping the public tunnel comes before the start's
                    // own message.
                    showStatus(conflictMessage ?: state.message ?: getString(R.string.native_vpn_status_running), false)
                    Toast.makeText(this, getString(R.string.toast_native_vpn_started), Toast.LENGTH_SHORT).show()
                    refreshAll()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    val detail = error.message?.trim().orEmpty()
                    val text = if (detail.isBlank()) getString(R.string.native_vpn_status_error) else getString(R.string.native_vpn_status_error_detail, detail.take(220))
                    val errorState = NativeVpnState(false, null, text, System.currentTimeMillis())
                    NativeVpnStateStore.write(this, errorState)
                    updateNativeState(errorState)
                    showStatus(text, true)
                    MinoVelNotificationManager.showVpnAlert(
                        this,
                        getString(R.string.notification_vpn_alert_title),
                        text
                    )
                    refreshAll()
                }
            }
        }
    }

    // Stops the private tunnel off the main thread, then shows the resulting state.
    private fun stopNativeVpn() {
        executor.execute {
            val state = EmbeddedAmneziaManager.stop(this)
            runOnUiThread {
                updateNativeState(state)
                showStatus(state.message ?: getString(R.string.native_vpn_status_stopped), false)
                Toast.makeText(this, getString(R.string.toast_native_vpn_stopped), Toast.LENGTH_SHORT).show()
                refreshAll()
            }
        }
    }

    // Without skipVpnPermissionCheck it goes through requestPublicVpnStart, which calls back here
    // with the flag set once consent is known. A missing plan returns without a message.
    private fun startManagedPublicAccess(skipVpnPermissionCheck: Boolean = false) {
        val plan = currentResolvedPublicPlan() ?: return
        if (plan.configJson.isNullOrBlank()) {
            showStatus(
                getString(R.string.public_vpn_status_missing_config_node, plan.node.label),
                isError = true,
            )
            refreshAll()
            return
        }
        if (!skipVpnPermissionCheck) {
            requestPublicVpnStart()
            return
        }
        PublicAccessManager.clearActivePlan(this)
        showStatus(getString(R.string.public_vpn_status_starting), isError = false)
        // The generation taken here identifies this start; any later start, stop or restart
        // increases it.
        val connectGeneration = publicConnectionGeneration.incrementAndGet()
        executor.execute {
            try {
                val switchStatus = stopOppositeVpnForStart(VpnConnectMode.PUBLIC)
                val state = EmbeddedPublicXrayManager.start(this@MainActivity, plan)
                // Checked twice. On the executor, an outdated start stops the tunnel it just
                // brought up; on the main thread, a result that became outdated while waiting is
                // dropped. Example: the start takes 3, the user stops (4), the start returns with
                // 3 ≠ 4 and is undone.
                if (connectGeneration != publicConnectionGeneration.get()) {
                    runCatching { EmbeddedPublicXrayManager.stop(this@MainActivity) }
                    return@execute
                }
                runOnUiThread {
                    if (connectGeneration != publicConnectionGeneration.get()) {
                        return@runOnUiThread
                    }
                    updatePublicState(state)
                    showStatus(
                        switchStatus ?: state.message ?: getString(R.string.public_vpn_status_connecting_node, plan.node.label),
                        isError = false,
                    )
                    refreshAll()
                    // Queries the runtime right away instead of waiting for the next broadcast.
                    refreshPublicStateAsync()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    PublicAccessManager.clearActivePlan(this@MainActivity)
                    // Trimmed error text cut to 220 characters, or a generic message when there is
                    // none.
                    val errorMessage = error.message
                        ?.trim()
                        .orEmpty()
                        .let { detail ->
                            if (detail.isBlank()) {
                                getString(R.string.public_vpn_status_error)
                            } else {
                                getString(R.string.public_vpn_status_error_detail, detail.take(220))
                            }
                        }
                    val failedState = PublicVpnState(
                        false,
                        null,
                        null,
                        null,
                        errorMessage,
                        null,
                        false,
                        0L,
                        System.currentTimeMillis(),
                    )
                    PublicVpnStateStore.write(this@MainActivity, failedState)
                    updatePublicState(failedState)
                    showStatus(errorMessage, isError = true)
                    MinoVelNotificationManager.showVpnAlert(
                        this@MainActivity,
                        getString(R.string.notification_vpn_alert_title),
                        errorMessage,
                    )
                    refreshAll()
                }
            }
        }
    }

    // Increasing the generation cancels any start or probe still running; the runtime snapshot is
    // cleared so an old reading cannot keep the tunnel shown as running.
    private fun stopManagedPublicAccess() {
        publicProbeInFlight = false
        publicConnectionGeneration.incrementAndGet()
        executor.execute {
            val state = EmbeddedPublicXrayManager.stop(this@MainActivity)
            runOnUiThread {
                updatePublicState(state)
                publicRuntimeSnapshot = null
                showStatus(state.message ?: getString(R.string.public_vpn_status_stopped), isError = false)
                Toast.makeText(this, getString(R.string.toast_public_vpn_stopped), Toast.LENGTH_SHORT).show()
                refreshAll()
            }
        }
    }

    private fun selectedCorpNodeWithConfig(): CorpNode? =
        VpnConnectionController.selectedCorpNode(this, currentPayload)

    // Plan for display; currentResolvedPublicPlan below is the one starts use. Both apply the
    // current DPI profile.
    private fun currentPublicPlan(): PublicAccessPlan? =
        VpnConnectionController.selectedPublicPlan(this, currentPayload, currentPublicDpiProfile)

    private fun currentResolvedPublicPlan(): PublicAccessPlan? =
        VpnConnectionController.resolvedPublicPlan(this, currentPayload, currentPublicDpiProfile)

    // Active when the runtime reading reports the backend or the Android VPN running, or the
    // stored state does.
    private fun isPrivateVpnActive(): Boolean =
        privateRuntimeSnapshot?.backendRunning == true ||
            privateRuntimeSnapshot?.androidVpnActive == true ||
            currentNativeVpnState.running

    private fun isPublicVpnActive(): Boolean =
        publicRuntimeSnapshot?.running == true || currentPublicVpnState.running

    // Called on the executor before a start: stops the other tunnel if it is active and returns a
    // status message for the switch, or null when nothing was running. A failed stop is ignored,
    // but the message is still returned.
    private fun stopOppositeVpnForStart(targetMode: VpnConnectMode): String? =
        when (targetMode) {
            VpnConnectMode.PUBLIC -> {
                if (!isPrivateVpnActive()) {
                    null
                } else {
                    runCatching { EmbeddedAmneziaManager.stop(this) }
                        .onSuccess { updateNativeState(it) }
                    getString(R.string.status_switching_to_public)
                }
            }
            VpnConnectMode.PRIVATE -> {
                if (!isPublicVpnActive()) {
                    null
                } else {
                    // Same cancellation as a public stop: increasing the generation invalidates
                    // pending public starts and probes.
                    publicProbeInFlight = false
                    publicConnectionGeneration.incrementAndGet()
                    runCatching { EmbeddedPublicXrayManager.stop(this) }
                        .onSuccess { updatePublicState(it) }
                    getString(R.string.status_switching_to_private)
                }
            }
        }

    // Runs one dataplane probe when EmbeddedPublicXrayManager.shouldProbe agrees and none is
    // running. The finally block resets the flag on the main thread even if the probe throws. A
    // changed generation or a null result only redraws; a passing probe stores the state and
    // selects the plan; a failing one stores it, shows an error and raises a VPN alert.
    private fun triggerPublicProbeIfNeeded(
        plan: PublicAccessPlan? = currentPublicPlan(),
        runtime: PublicVpnRuntimeSnapshot,
        state: PublicVpnState = currentPublicVpnState,
    ) {
        val effectivePlan = plan ?: return
        if (publicProbeInFlight) {
            return
        }
        if (!EmbeddedPublicXrayManager.shouldProbe(state, runtime, currentPublicDpiProfile)) {
            return
        }
        val generationAtLaunch = publicConnectionGeneration.get()
        publicProbeInFlight = true
        executor.execute {
            var resolvedState: PublicVpnState? = null
            try {
                resolvedState = EmbeddedPublicXrayManager.probeDataplane(this@MainActivity, effectivePlan)
            } finally {
                runOnUiThread {
                    val probedState = resolvedState
                    publicProbeInFlight = false
                    if (generationAtLaunch != publicConnectionGeneration.get()) {
                        currentPayload?.let { refreshPublicUi(it) }
                        return@runOnUiThread
                    }
                    if (probedState == null) {
                        currentPayload?.let { refreshPublicUi(it) }
                        return@runOnUiThread
                    }
                    if (probedState.dataplaneOk) {
                        updatePublicState(probedState)
                        // Only a plan whose dataplane probe passed is recorded as selected.
                        PublicAccessManager.selectPlan(this@MainActivity, effectivePlan)
                        currentPayload?.let { refreshPublicUi(it) }
                    } else {
                        updatePublicState(probedState)
                        val errorMessage = getString(R.string.public_vpn_probe_failed_manual, formatPublicPlanLabel(effectivePlan))
                        showStatus(errorMessage, isError = true)
                        MinoVelNotificationManager.showVpnAlert(
                            this@MainActivity,
                            getString(R.string.notification_vpn_alert_title),
                            errorMessage,
                        )
                        currentPayload?.let { refreshPublicUi(it) }
                    }
                }
            }
        }
    }

    // Example: node "Alpha" in RELAY mode gives "Alpha • " followed by the relay label; every
    // other mode gets the direct label.
    private fun formatPublicPlanLabel(plan: PublicAccessPlan): String {
        val modeLabel = when (plan.mode) {
            PublicRouteMode.RELAY -> getString(R.string.public_access_mode_relay)
            else -> getString(R.string.public_access_mode_direct)
        }
        return "${plan.node.label} • $modeLabel"
    }

    private fun applyWorkspaceDefaults() {
        if (!pendingWorkspaceAutoEnter) {
            return
        }
        pendingWorkspaceAutoEnter = false
    }

    // Each entry shows label, transport and direct endpoint. The mode is set only when the node
    // offers exactly one; otherwise the stored mode stays.
    private fun showPublicNodePicker() {
        val nodes = currentPayload?.publicProfile?.nodes.orEmpty()
        if (nodes.isEmpty()) {
            return
        }
        val entries = nodes.map { node ->
            buildString {
                append(node.label)
                append("\n")
                append(localizeTransport(node.transport))
                node.directEndpoint?.let { endpoint ->
                    endpoint.host?.let {
                        append(" • ")
                        append(it)
                        endpoint.port?.let { port -> append(":").append(port) }
                    }
                }
            }
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.public_access_select_node))
            .setItems(entries) { _, index ->
                val selected = nodes[index]
                PublicAccessManager.setPreferredNode(this, selected)
                val availableModes = PublicAccessManager.availableModes(selected)
                if (availableModes.size == 1) {
                    PublicAccessManager.setPreferredMode(this, availableModes.first())
                }
                showStatus(getString(R.string.toast_public_node_selected), isError = false)
                refreshAll()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // A choice is stored, copied into the field used for plan lookups, and the active plan is
    // cleared so the next refresh resolves under the new profile.
    private fun showPublicProfilePicker() {
        val profiles = PublicDpiProfile.entries
        val entries = profiles.map { profile ->
            "${localizePublicDpiProfile(profile)}\n${describePublicDpiProfile(profile)}"
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.public_access_select_profile))
            .setItems(entries) { _, index ->
                val selected = profiles[index]
                PublicDpiProfileManager.set(this, selected)
                currentPublicDpiProfile = selected
                PublicAccessManager.clearActivePlan(this)
                showStatus(
                    getString(
                        R.string.public_dpi_profile_applied,
                        localizePublicDpiProfile(selected),
                    ),
                    isError = false,
                )
                refreshAll()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // The current mode is pre-checked. ALL applies at once with no packages; the other modes first
    // load both app lists on the executor, then open the app picker.
    private fun showSplitTunnelModePicker() {
        val current = currentSplitTunnelPolicy
        val modes = SplitTunnelMode.entries
        val labels = modes.map { mode ->
            when (mode) {
                SplitTunnelMode.ALL -> getString(R.string.split_tunnel_mode_all)
                SplitTunnelMode.ONLY_SELECTED -> getString(R.string.split_tunnel_mode_only_selected)
                SplitTunnelMode.EXCLUDE_SELECTED -> getString(R.string.split_tunnel_mode_exclude_selected)
            }
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.split_tunnel_title))
            .setSingleChoiceItems(labels, modes.indexOf(current.mode)) { dialog, which ->
                dialog.dismiss()
                val chosenMode = modes[which]
                if (chosenMode == SplitTunnelMode.ALL) {
                    applySplitTunnelPolicy(SplitTunnelPolicy(mode = SplitTunnelMode.ALL, packages = emptySet()))
                } else {
                    showStatus(getString(R.string.split_tunnel_loading_apps), false)
                    executor.execute {
                        val userFacingApps = InstalledTunnelAppCatalog.load(this@MainActivity)
                        val allApps = InstalledTunnelAppCatalog.loadAll(this@MainActivity)
                        runOnUiThread { showSplitTunnelAppPicker(chosenMode, userFacingApps, allApps) }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // Multi-select list of installed apps. Earlier choices carry over only when the chosen mode
    // matches the saved one. The Ref holders let the switch listener, search watcher and click
    // handler share the system-apps flag and the list being shown.
    private fun showSplitTunnelAppPicker(
        mode: SplitTunnelMode,
        userFacingApps: List<TunnelAppInfo>,
        allApps: List<TunnelAppInfo>
    ) {
        // With both lists empty there is nothing to pick, so no dialog opens.
        if (userFacingApps.isEmpty() && allApps.isEmpty()) {
            showStatus(getString(R.string.split_tunnel_apps_empty), true)
            return
        }
        val selectedPackages = if (currentSplitTunnelPolicy.mode == mode) {
            currentSplitTunnelPolicy.packages.toMutableSet()
        } else {
            mutableSetOf()
        }
        val showSystemApps = Ref.BooleanRef()
        val visibleApps = Ref.ObjectRef<List<TunnelAppInfo>>().apply { element = emptyList() }

        // The list starts empty; applyFilter below fills it before the dialog appears.
        val dialogBinding = DialogSplitTunnelAppsBinding.inflate(layoutInflater)
        val adapter = ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_multiple_choice,
            ArrayList()
        )
        dialogBinding.splitTunnelAppsList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        dialogBinding.splitTunnelAppsList.adapter = adapter

        dialogBinding.showSystemAppsSwitch.setOnCheckedChangeListener(
            SplitTunnelSystemAppsListener(showSystemApps, dialogBinding, allApps, userFacingApps, visibleApps, adapter, this, selectedPackages)
        )
        dialogBinding.splitTunnelSearchInput.addTextChangedListener(
            SplitTunnelAppFilterWatcher(dialogBinding, showSystemApps, allApps, userFacingApps, visibleApps, adapter, this, selectedPackages)
        )
        // The selection lives in selectedPackages, keyed by package, so it survives filtering and
        // the system-apps switch. getOrNull skips the "no results" placeholder row, which has no
        // matching app.
        dialogBinding.splitTunnelAppsList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val app = visibleApps.element.getOrNull(position) ?: return@OnItemClickListener
            if (selectedPackages.contains(app.packageName)) {
                selectedPackages.remove(app.packageName)
            } else {
                selectedPackages.add(app.packageName)
            }
            updateSummary(dialogBinding, this, selectedPackages)
        }
        applyFilter(dialogBinding, showSystemApps, allApps, userFacingApps, visibleApps, adapter, this, selectedPackages)

        // Apply builds the policy from the selection as it is when the button is pressed; cancel
        // leaves the stored policy unchanged.
        MaterialAlertDialogBuilder(this)
            .setTitle(
                when (mode) {
                    SplitTunnelMode.ALL -> getString(R.string.split_tunnel_title)
                    SplitTunnelMode.ONLY_SELECTED -> getString(R.string.split_tunnel_pick_only_selected)
                    SplitTunnelMode.EXCLUDE_SELECTED -> getString(R.string.split_tunnel_pick_exclude_selected)
                }
            )
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.split_tunnel_apply) { _, _ ->
                applySplitTunnelPolicy(
                    SplitTunnelPolicy(
                        mode = mode,
                        packages = selectedPackages
                    )
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // Stores the policy in memory and in SplitTunnelPolicyStore. With no tunnel active it only
    // reports and refreshes; with both reported active, only the public one is restarted.
    private fun applySplitTunnelPolicy(policy: SplitTunnelPolicy) {
        currentSplitTunnelPolicy = policy
        SplitTunnelPolicyStore.write(this, policy)
        val activeMode = activeVpnModeFromState()
        if (activeMode == null) {
            showStatus(getString(R.string.split_tunnel_saved), false)
            refreshAll()
            return
        }
        // Restart the running tunnel so the new policy takes effect.
        when (activeMode) {
            VpnConnectMode.PUBLIC -> restartPublicForSplitTunnel()
            VpnConnectMode.PRIVATE -> restartPrivateForSplitTunnel()
        }
    }

    private fun activeVpnModeFromState(): VpnConnectMode? = when {
        isPublicVpnActive() -> VpnConnectMode.PUBLIC
        isPrivateVpnActive() -> VpnConnectMode.PRIVATE
        else -> null
    }

    // Stops on the executor, ignoring failure, then starts again without a consent check.
    private fun restartPublicForSplitTunnel() {
        showStatus(getString(R.string.split_tunnel_applying_public), false)
        publicProbeInFlight = false
        executor.execute {
            runCatching { EmbeddedPublicXrayManager.stop(this) }
            runOnUiThread {
                refreshAll()
                startManagedPublicAccess(true)
            }
        }
    }

    // Same pattern for the private tunnel; startNativeVpn checks the selected node again.
    private fun restartPrivateForSplitTunnel() {
        showStatus(getString(R.string.split_tunnel_applying_private), false)
        executor.execute {
            runCatching { EmbeddedAmneziaManager.stop(this) }
            runOnUiThread {
                refreshAll()
                startNativeVpn()
            }
        }
    }

    // Only nodes with a config are offered; the chosen id goes to CorpNodeSelectionStore and the
    // refresh picks it up.
    private fun showPrivateNodePicker() {
        val nodes = currentPayload?.corpProfile?.nodes.orEmpty().filter { !it.configIni.isNullOrBlank() }
        if (nodes.isEmpty()) return
        val labels = nodes.map { node ->
            buildString {
                append(node.label)
                val endpointHost = node.endpoint?.host
                if (endpointHost != null) {
                    append("\n")
                    append(endpointHost)
                    node.endpoint?.port?.let { append(":$it") }
                }
                if (node.dnsVip != null) {
                    append("\n")
                    append(getString(R.string.label_dns))
                    append(": ")
                    append(node.dnsVip)
                }
            }
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.private_select_node))
            .setItems(labels) { _, which ->
                val selected = nodes[which]
                CorpNodeSelectionStore.writeNodeId(this, selected.nodeId)
                showStatus(getString(R.string.toast_native_node_selected, selected.label), false)
                refreshAll()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // The list is captured in a local, so the tapped index maps to the workspace its label was
    // built from.
    private fun showSavedWorkspacesDialog() {
        if (cachedWorkspaces.isEmpty()) {
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.saved_workspaces_title))
                .setMessage(getString(R.string.saved_workspaces_empty))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        val workspaces = cachedWorkspaces
        val labels = workspaces.map(::formatSavedWorkspaceLabel).toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.saved_workspaces_title))
            .setItems(labels) { _, which -> showSavedWorkspaceActions(workspaces[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // Actions are kept as label and action pairs so the dialog index picks the matching action;
    // the onboarding copy appears only when the workspace has an app start URL.
    private fun showSavedWorkspaceActions(workspace: SavedWorkspace) {
        val actions = mutableListOf<Pair<CharSequence, () -> Unit>>()
        actions += getString(R.string.workspace_action_open) to { activateSavedWorkspace(workspace, true) }
        actions += getString(R.string.workspace_action_copy_bootstrap) to {
            copyText(workspace.bootstrapUrl, getString(R.string.toast_bootstrap_copied))
        }
        workspace.appStartUrl?.let { onboardingUrl ->
            actions += getString(R.string.workspace_action_copy_onboarding) to {
                copyText(onboardingUrl, getString(R.string.toast_workspace_onboarding_copied))
            }
        }
        actions += getString(R.string.workspace_action_delete) to { confirmWorkspaceDeletion(workspace) }

        MaterialAlertDialogBuilder(this)
            .setTitle(workspace.clientName)
            .setMessage(getString(R.string.workspace_updated_at, formatWorkspaceTimestamp(workspace.updatedAtMillis)))
            .setItems(actions.map { it.first }.toTypedArray()) { _, index ->
                actions[index].second()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // Marks the workspace active, shows its cached profile if there is one, then either fetches it
    // again or reports the cache.
    private fun activateSavedWorkspace(workspace: SavedWorkspace, refresh: Boolean) {
        WorkspaceStore.setActive(this, workspace.bootstrapUrl)
        reloadCachedWorkspaces()
        binding.bootstrapInput.setText(workspace.bootstrapUrl)

        val cachedPayload = WorkspaceStore.cachedPayload(this, workspace.bootstrapUrl)
        if (cachedPayload != null) {
            renderPayload(cachedPayload, fromCache = true)
        }

        if (refresh) {
            loadBootstrap(workspace.bootstrapUrl)
        } else {
            showStatus(getString(R.string.status_cached_workspace_ready), isError = false)
        }
    }

    // Deleting the active workspace switches to the one WorkspaceStore.remove returns, without a
    // refetch, or to the empty shell when none is left; deleting another one only reports it.
    private fun confirmWorkspaceDeletion(workspace: SavedWorkspace) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.workspace_delete_title))
            .setMessage(getString(R.string.workspace_delete_message, workspace.clientName))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.workspace_action_delete) { _, _ ->
                val nextWorkspace = WorkspaceStore.remove(this, workspace.bootstrapUrl)
                reloadCachedWorkspaces()

                if (workspace.isActive) {
                    if (nextWorkspace != null) {
                        activateSavedWorkspace(nextWorkspace, refresh = false)
                    } else {
                        binding.bootstrapInput.setText("")
                        renderShellWithoutPayload()
                        showStatus(getString(R.string.status_workspace_removed), isError = false)
                    }
                } else {
                    showStatus(getString(R.string.status_workspace_removed), isError = false)
                }
            }
            .show()
    }

    // Wipes local state, clears the screen, then restarts the app at the main screen.
    private fun confirmLogoutProfile() {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.reset_profile))
            .setMessage(getString(R.string.reset_profile_message))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.reset_profile_confirm) { _, _ ->
                AppResetManager.wipeLocalState(this)
                binding.bootstrapInput.setText("")
                currentPayload = null
                renderShellWithoutPayload()
                AppResetManager.restartToMain(this)
            }
            .show()
    }

    // A filled circle marks the active workspace and an empty one the others, followed by the
    // client name and update time.
    private fun formatSavedWorkspaceLabel(workspace: SavedWorkspace): String {
        val marker = if (workspace.isActive) "●" else "○"
        return buildString {
            append(marker)
            append(' ')
            append(workspace.clientName)
            append('\n')
            append(getString(R.string.workspace_updated_at, formatWorkspaceTimestamp(workspace.updatedAtMillis)))
        }
    }

    // Zero or negative times read as unknown. Formatting uses a Russian locale with short date and
    // time, whatever the device locale.
    private fun formatWorkspaceTimestamp(timestamp: Long): String {
        if (timestamp <= 0L) {
            return getString(R.string.workspace_updated_unknown)
        }
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            Locale("ru")
        )
        return formatter.format(Date(timestamp))
    }

    private fun setLoading(isLoading: Boolean) {
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.loadButton.isEnabled = !isLoading
    }

    // One status line for the whole screen; each call replaces the previous message and colours it
    // as error or success.
    private fun showStatus(text: String, isError: Boolean) {
        binding.statusText.text = text
        binding.statusText.setTextColor(
            if (isError) getColor(R.color.status_error) else getColor(R.color.status_success)
        )
    }

    private fun openExternal(rawUrl: String) {
        if (rawUrl.isBlank()) return
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
        try {
            if (uri != null && (uri.scheme == "http" || uri.scheme == "https")) {
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build()
                    .launchUrl(this, uri)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, uri ?: Uri.parse(rawUrl)))
            }
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.toast_no_compatible_app), Toast.LENGTH_LONG).show()
        }
    }

    private fun copyText(value: String, toastMessage: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("VpnClient", value))
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
    }

    // Scans at once when camera permission is held, else asks first; cameraPermissionLauncher
    // starts the scan on grant.
    private fun startQrScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchQrScanner()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Scanner limited to QR codes, with no beep and free rotation; any launch failure is shown as
    // a QR error.
    private fun launchQrScanner() {
        try {
            val options = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt(getString(R.string.toast_scan_prompt))
                setBeepEnabled(false)
                setOrientationLocked(false)
                addExtra("SCAN_TYPE", 2)
            }
            qrScanLauncher.launch(options)
        } catch (_: Exception) {
            showStatus(getString(R.string.status_qr_failed), isError = true)
        }
    }

    // The overload with an export flag exists from API 33, where the receiver is registered as not
    // exported; older versions use the plain call.
    private fun registerDownloadReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(apkDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(apkDownloadReceiver, filter)
        }
    }

    // The flag makes repeated calls harmless, since onResume runs many times.
    private fun registerPublicVpnReceiver() {
        if (publicReceiverRegistered) return
        val filter = IntentFilter("V2RAY_SERVICE_STATICS_INTENT")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(publicVpnReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(publicVpnReceiver, filter)
        }
        publicReceiverRegistered = true
    }

    // unregisterReceiver throws when the receiver is not registered, so failures are ignored.
    private fun unregisterDownloadReceiver() {
        runCatching { unregisterReceiver(apkDownloadReceiver) }
    }

    // Guarded by the flag so onPause and onDestroy can both call it.
    private fun unregisterPublicVpnReceiver() {
        if (!publicReceiverRegistered) return
        runCatching { unregisterReceiver(publicVpnReceiver) }
        publicReceiverRegistered = false
    }

    // Decision order: a hash mismatch restarts the download, a finished download is installed, a
    // running one is reported, and otherwise the profile is fetched again with pendingUpdateCheck
    // set so renderPayload decides whether to download.
    private fun checkForUpdates() {
        val payloadService = apkService(currentPayload)
        val currentState = AppUpdateManager.currentState(this)
        when {
            currentState?.integrityStatus == AppUpdateManager.IntegrityStatus.MISMATCH -> {
                if (payloadService == null) {
                    showStatus(getString(R.string.status_update_failed), isError = true)
                } else {
                    AppUpdateManager.clear(this)
                    AppUpdateManager.startDownload(this, payloadService)
                    showStatus(getString(R.string.status_update_retry_started), isError = false)
                }
            }
            currentState?.isReadyToInstall == true -> {
                when (AppUpdateManager.installIfReady(this)) {
                    AppUpdateManager.InstallResult.PermissionRequired -> {
                        showStatus(getString(R.string.status_update_permission_required), isError = false)
                    }
                    AppUpdateManager.InstallResult.Started -> {
                        showStatus(getString(R.string.status_update_install_started), isError = false)
                    }
                    is AppUpdateManager.InstallResult.HashMismatch -> {
                        showStatus(getString(R.string.status_update_hash_mismatch), isError = true)
                    }
                    is AppUpdateManager.InstallResult.Failed -> {
                        showStatus(getString(R.string.status_update_failed), isError = true)
                    }
                    else -> Unit
                }
            }
            currentState?.isRunning == true -> {
                showStatus(getString(R.string.status_update_downloading), isError = false)
            }
            else -> {
                // Uses the profile's own bootstrap URL when it has one, else the URL in the input.
                val bootstrapUrl = currentPayload?.appBootstrapUrl
                    ?: BootstrapRepository.resolveBootstrapUrl(binding.bootstrapInput.textValue())
                if (bootstrapUrl.isBlank()) {
                    showStatus(getString(R.string.status_input_required), isError = true)
                    return
                }
                pendingUpdateCheck = true
                showStatus(getString(R.string.status_update_checking), isError = false)
                loadBootstrap(bootstrapUrl)
            }
        }
    }

    // Runs once per pending check, from renderPayload, which may be a cached render after a failed
    // fetch. A newer build clears the old update state and starts a download; otherwise the app is
    // reported as current.
    private fun finishPendingUpdateCheck(payload: BootstrapPayload) {
        if (!pendingUpdateCheck) return
        pendingUpdateCheck = false

        val service = apkService(payload)
        if (service == null) {
            showStatus(getString(R.string.status_update_failed), isError = true)
            return
        }

        if (isNewerApkBuild(service)) {
            AppUpdateManager.clear(this)
            AppUpdateManager.startDownload(this, service)
            showStatus(getString(R.string.status_update_started), isError = false)
            Toast.makeText(this, getString(R.string.toast_update_started), Toast.LENGTH_SHORT).show()
        } else {
            showStatus(getString(R.string.status_update_latest), isError = false)
            Toast.makeText(this, getString(R.string.toast_update_latest), Toast.LENGTH_SHORT).show()
        }
    }

// Queries the public runtime on the executor, one query at a time, with the plan taken on the main
// thread. Derived state is computed only when the snapshot differs from the previous one, and the
// UI redraws only when it differs from the stored one. A failed query stores null.
private fun refreshPublicStateAsync() {
        if (publicStateRefreshInFlight) return
        val plan = currentPublicPlan()
        publicStateRefreshInFlight = true
        executor.execute {
            val previousSnapshot = publicRuntimeSnapshot
            val snapshot = runCatching { EmbeddedPublicXrayManager.queryRuntime(this, plan) }.getOrNull()
            val derivedState = snapshot?.takeIf { it != previousSnapshot }?.let { runtime ->
                EmbeddedPublicXrayManager.refreshState(this, runtime)
            }
            runOnUiThread {
                val shouldRefreshUi = snapshot != publicRuntimeSnapshot
                publicRuntimeSnapshot = snapshot
                if (derivedState != null) {
                    updatePublicState(derivedState)
                }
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
        val selectedCorpNodeLabel = selectedCorpNodeWithConfig()?.label
        executor.execute {
            val previousSnapshot = privateRuntimeSnapshot
            val snapshot = runCatching { EmbeddedAmneziaManager.queryRuntime(this) }.getOrNull()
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
// Prefers the service with id android_apk, then any of kind apk, then a built-in default, so the
// result is never null.
private fun apkService(payload: BootstrapPayload?): AppService {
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
// Compares the service time in seconds, turned into milliseconds, with the installed build time
// plus 60 s slack. Example: installed at 1_000_000_000 ms, a service time of 1_000_050 s is
// 1_000_050_000 ms, below 1_000_060_000, so not newer. A missing time counts as not newer.
private fun isNewerApkBuild(service: AppService): Boolean {
        val updatedAtUnix = service.updatedAtUnix ?: return false
        val installedBuildAtMillis = AppBuildInfo.installed(this).updatedAtMillis
        val slackMillis = 60_000L
        return updatedAtUnix * 1_000L > installedBuildAtMillis + slackMillis
    }
// The flag stops onResume from opening a second prompt while one is showing. A failed unlock sends
// the task to the background instead of closing the screen.
private fun ensureUnlockedIfNeeded() {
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
// Runs on every creation: no overlay enable is left pending, the overlay is switched off and
// synced, and auto-recovery state is cleared.
private fun freezePerformanceExtras() {
        pendingOverlayEnable = false
        TrafficOverlayController.setEnabled(this, false)
        TrafficOverlayController.sync(this)
        PublicAutoRecoveryManager.clear(this)
    }
// Display name when not blank, else the name with a blank one replaced by the default title, else
// the default title.
private fun displayNameOf(payload: BootstrapPayload?): String {
        return payload?.client?.displayName
            ?.takeIf { it.isNotBlank() }
            ?: payload?.client?.name?.ifBlank { getString(R.string.summary_default_title) }
            ?: getString(R.string.summary_default_title)
    }
private fun displayPublicNodeLabel(node: PublicNode): String {
        val base = node.label.trim()
        // Labels that already begin with an emoji are shown unchanged.
        if (base.startsWith("\uD83C")) return base
        // A flag is added only when the country is exactly two ASCII letters after trimming;
        // otherwise the label is returned as is.
        val flag = countryFlag(node.country?.trim().orEmpty())
        return if (flag == null) base else "$flag $base"
    }
// Cuts at the first " ▶ ", turns each double space into one and keeps at most 14 UTF-16 chars. A
// flag takes 4 chars, so "🇩🇪 Frankfurt Main" becomes "🇩🇪 Frankfurt".
private fun compactPublicNodeLabel(node: PublicNode): String {
        val base = displayPublicNodeLabel(node)
            .substringBefore(" ▶ ")
            .replace("  ", " ")
            .trim()
        return if (base.length > 14) base.take(14).trimEnd() else base
    }
// Example: "de" becomes "DE"; D maps to U+1F1E9 and E to U+1F1EA, each written as a surrogate
// pair.
private fun countryFlag(rawCountry: String): String? {
        val country = rawCountry.uppercase(Locale.ROOT)
        if (country.length != 2 || country.any { it !in 'A'..'Z' }) return null
        // Each letter maps to its regional indicator symbol.
        return String(country.map { char -> Character.toChars(0x1F1E6 - 'A'.code + char.code) }.flatMap { it.asIterable() }.toCharArray())
    }
// Matches two known transports ignoring case; any other non-blank value is shown as given, null or
// blank as unknown.
private fun localizeTransport(raw: String?): String {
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
}

/**
 * Counts every selected package, including ones hidden by the current filter.
 */
private fun updateSummary(dialogBinding: DialogSplitTunnelAppsBinding, activity: MainActivity, selected: Set<String>) {
    dialogBinding.splitTunnelPickerSummary.text = activity.getString(
        R.string.split_tunnel_selected_count,
        selected.size
    )
}

/**
 * The split-tunnel dialog's filter, run by SplitTunnelAppFilterWatcher on each edit and by
 * SplitTunnelSystemAppsListener when the system-apps switch flips.
 */
internal fun applyFilter(
    dialogBinding: DialogSplitTunnelAppsBinding,
    showSystemApps: Ref.BooleanRef,
    allApps: List<TunnelAppInfo>,
    userFacingApps: List<TunnelAppInfo>,
    visibleApps: Ref.ObjectRef<List<TunnelAppInfo>>,
    adapter: ArrayAdapter<String>,
    activity: MainActivity,
    selected: Set<String>,
) {
    // A blank query shows the whole source list; otherwise an app matches when its label or
    // package contains the query, ignoring case. Example: "mail" matches a package ending in
    // .mail.
    val query = dialogBinding.splitTunnelSearchInput.text?.toString()?.trim().orEmpty()
    val source = if (showSystemApps.element) allApps else userFacingApps
    visibleApps.element = source.filter { app ->
        query.isBlank() ||
            app.label.contains(query, ignoreCase = true) ||
            app.packageName.contains(query, ignoreCase = true)
    }
    adapter.clear()
    // No matches: one placeholder row is shown and the list disabled, so the placeholder cannot be
    // ticked.
    if (visibleApps.element.isEmpty()) {
        adapter.add(activity.getString(R.string.split_tunnel_no_results))
        dialogBinding.splitTunnelAppsList.isEnabled = false
    } else {
        adapter.addAll(
            visibleApps.element.map { app ->
                activity.getString(R.string.split_tunnel_app_label, app.label, app.packageName)
            }
        )
        dialogBinding.splitTunnelAppsList.isEnabled = true
    }
    // Runs after the adapter change is laid out. Rows shift with every filter, so ticks
    // are rebuilt from selected by package name, not kept by position.
    dialogBinding.splitTunnelAppsList.post {
        visibleApps.element.indices.forEach { index ->
            dialogBinding.splitTunnelAppsList.setItemChecked(
                index,
                selected.contains(visibleApps.element[index].packageName)
            )
        }
    }
    updateSummary(dialogBinding, activity, selected)
}

/**
 * Stores the switch state where applyFilter reads it, then filters again with the current search
 * text.
 */
internal fun onSplitTunnelCheckedChanged(
    showSystemApps: Ref.BooleanRef,
    dialogBinding: DialogSplitTunnelAppsBinding,
    allApps: List<TunnelAppInfo>,
    userFacingApps: List<TunnelAppInfo>,
    visibleApps: Ref.ObjectRef<List<TunnelAppInfo>>,
    adapter: ArrayAdapter<String>,
    activity: MainActivity,
    selected: Set<String>,
    button: CompoundButton,
    isChecked: Boolean,
) {
    showSystemApps.element = isChecked
    applyFilter(dialogBinding, showSystemApps, allApps, userFacingApps, visibleApps, adapter, activity, selected)
}
