package ru.minovel.vpn

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import ru.minovel.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    companion object {
        private const val CHAT_POLL_INTERVAL_MS = 15_000L
        private const val DEFAULT_ANDROID_APK_URL = "https://vpn.provider.example/VpnClient.apk"
        private const val PUBLIC_VPN_BROADCAST_DEBOUNCE_MS = 15_000L
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * A single worker thread runs background jobs one at a time, in the order they are submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var currentPayload: BootstrapPayload? = null
    /**
     * This is a placeholder until onCreate loads the stored state.
     */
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
        active = false,
        serverId = null,
        selection = null,
        updatedAtMillis = 0L
    )
    private var cachedWorkspaces: List<SavedWorkspace> = emptyList()
    private var currentSplitTunnelPolicy: SplitTunnelPolicy = SplitTunnelPolicy(SplitTunnelMode.ALL, emptySet())
    private var currentPublicDpiProfile: PublicDpiProfile = PublicDpiProfile.NORMAL
    private var currentChatRoomTitle: String = ""
    private var currentChatApiUrl: String? = null
    private var currentChatLatestId: Long = 0L
    private var chatLoadInFlight: Boolean = false
    private var chatSendInFlight: Boolean = false
    private val publicNodeHealth = LinkedHashMap<Int, PublicNodeHealth>()
    private val chatAdapter = ParticipantChatAdapter()
    private val publicConnectionGeneration = AtomicInteger(0)
    private var publicRuntimeSnapshot: PublicVpnRuntimeSnapshot? = null
    private var privateRuntimeSnapshot: NativeVpnRuntimeSnapshot? = null
    private var publicStateRefreshInFlight: Boolean = false
    private var privateStateRefreshInFlight: Boolean = false
    private var lastPublicReceiverRefreshAt: Long = 0L
    private var currentMainTab: MainScreenTab = MainScreenTab.VPN
    private var uiVisible: Boolean = false
    private var publicProbeInFlight: Boolean = false
    private var publicNodeProbeAt: Long = 0L
    private var publicNodeProbeInFlight: Boolean = false
    private var refreshScheduled: Boolean = false
    private var pendingRefreshPayload: BootstrapPayload? = null
    private var unlockPromptInFlight: Boolean = false
    private var publicReceiverRegistered: Boolean = false
    private var pendingVpnPermissionMode: VpnConnectMode? = null
    private var pendingNotificationRequestReason: NotificationRequestReason? = null
    private var pendingOverlayEnable: Boolean = false
    private var pendingUpdateCheck: Boolean = false
    private var pendingWorkspaceAutoEnter: Boolean = false

    /**
     * refreshScheduled is cleared before refreshNow runs, so a refresh requested during this run
     * can be scheduled again. A pending payload takes priority over currentPayload and is used
     * only once.
     */
    private val refreshRunnable = Runnable {
        refreshScheduled = false
        val payload = pendingRefreshPayload ?: currentPayload
        pendingRefreshPayload = null
        refreshNow(payload)
    }

    /**
     * Polling stops itself once the screen is hidden or another tab is shown, because the runnable
     * does not reschedule in that case. Returning to the chat tab has to start it again.
     */
    private val chatPollRunnable = Runnable {
        if (!uiVisible || currentMainTab != MainScreenTab.CHAT) {
            return@Runnable
        }
        loadChat()
        scheduleChatPolling()
    }

    private val publicVpnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!uiVisible) {
                return
            }
            val now = System.currentTimeMillis()
            // Broadcasts arriving within 15 s of the last accepted one are dropped. If one was
            // accepted at t=0, one at t=10 000 ms is ignored and one at t=15 000 ms triggers a
            // refresh.
            if (now - lastPublicReceiverRefreshAt < PUBLIC_VPN_BROADCAST_DEBOUNCE_MS) {
                return
            }
            lastPublicReceiverRefreshAt = now
            refreshPublicStateAsync()
        }
    }

    private val apkDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                return
            }
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            val publishedState = AppUpdateManager.currentState(this@MainActivity) ?: return
            // Only the download recorded in the published update state is handled. Any other
            // completed download id, including -1 when the extra is absent and the stored id
            // differs, is ignored.
            if (publishedState.downloadId != downloadId) {
                return
            }
            // The hash mismatch is checked before readiness, so a download that failed
            // verification is never announced as ready.
            if (publishedState.integrityStatus == AppUpdateManager.IntegrityStatus.MISMATCH) {
                showStatus(getString(R.string.status_update_hash_mismatch), true)
                Toast.makeText(this@MainActivity, getString(R.string.toast_update_hash_mismatch), Toast.LENGTH_LONG).show()
            } else if (publishedState.isReadyToInstall()) {
                showStatus(getString(R.string.status_update_ready), false)
                Toast.makeText(this@MainActivity, getString(R.string.toast_update_ready), Toast.LENGTH_LONG).show()
            }
        }
    }

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchQrScanner()
            } else {
                showStatus(getString(R.string.status_qr_permission_denied), true)
            }
        }

    private val notificationsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            when (pendingNotificationRequestReason) {
                NotificationRequestReason.PUBLIC_VPN -> {
                    if (granted) {
                        currentPayload?.let { PushRegistrationManager.refreshRegistration(this, it) }
                        startManagedPublicAccess()
                    } else {
                        showStatus(getString(R.string.status_notifications_permission_denied), true)
                        refreshAll()
                    }
                }

                NotificationRequestReason.CHAT -> {
                    if (granted) {
                        currentPayload?.let {
                            PushRegistrationManager.refreshRegistration(this, it)
                            ChatSyncManager.kickNow(this)
                        }
                    }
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
            // The reason is cleared after every result, so a later permission callback never
            // reuses a stale reason.
            pendingNotificationRequestReason = null
        }

    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                when (pendingVpnPermissionMode) {
                    // The user has just granted VPN consent, so the public start skips its own
                    // consent check instead of prompting again.
                    VpnConnectMode.PUBLIC -> startManagedPublicAccess(skipVpnPermissionCheck = true)
                    VpnConnectMode.PRIVATE -> startNativeVpn()
                    null -> Unit
                }
            } else {
                showStatus(
                    when (pendingVpnPermissionMode) {
                        VpnConnectMode.PUBLIC -> getString(R.string.public_vpn_status_permission_denied)
                        VpnConnectMode.PRIVATE -> getString(R.string.native_vpn_status_permission_denied)
                        // With no pending mode recorded, the private-VPN denial message is used.
                        null -> getString(R.string.native_vpn_status_permission_denied)
                    },
                    true
                )
                refreshAll()
            }
            // Cleared on both outcomes, so the next consent result starts from no pending mode.
            pendingVpnPermissionMode = null
        }

    private val overlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            completeOverlayPermissionFlow()
        }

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window security is applied before any content is attached, and it is applied again in
        // onResume.
        AppSecurityManager.applySecureWindow(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.subtitle = null

        EmbeddedPublicXrayManager.init(this)
        freezePerformanceExtras()

        cachedWorkspaces = WorkspaceStore.list(this)
        // Persisted state is read before the shell is rendered, so the first frame shows the
        // stored VPN, split-tunnel and profile settings rather than the defaults.
        currentPublicVpnState = PublicVpnStateStore.read(this)
        currentNativeVpnState = NativeVpnStateStore.read(this)
        currentSplitTunnelPolicy = SplitTunnelPolicyStore.read(this)
        currentPublicDpiProfile = PublicDpiProfileManager.current(this)
        configureChatUi()
        wireActions()
        setupTabs()
        applyNavigationIntent(intent)
        WorkspaceSyncManager.ensureScheduled(this)
        registerDownloadReceiver()
        renderShellWithoutPayload()
        // A saved workspace is restored only when the launch intent did not carry something to
        // handle.
        if (!handleInboundIntent(intent, autoLoad = true)) {
            restoreSavedWorkspace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // created the activity.
        setIntent(intent)
        applyNavigationIntent(intent)
        handleInboundIntent(intent, autoLoad = true)
    }

    override fun onResume() {
        super.onResume()
        uiVisible = true
        registerPublicVpnReceiver()
        AppSecurityManager.applySecureWindow(this)
        refreshAll()
        refreshPublicStateAsync()
        ensureUnlockedIfNeeded()
    }

    override fun onPause() {
        // uiVisible is cleared first, so a broadcast or chat poll that runs during teardown
        // returns without acting.
        uiVisible = false
        unregisterPublicVpnReceiver()
        stopChatPolling()
        super.onPause()
    }

    override fun onDestroy() {
        unregisterPublicVpnReceiver()
        unregisterDownloadReceiver()
        mainHandler.removeCallbacks(refreshRunnable)
        stopChatPolling()
        // shutdownNow discards queued jobs and interrupts the running one, so no background result
        // arrives after destruction.
        executor.shutdownNow()
        super.onDestroy()
    }

}
