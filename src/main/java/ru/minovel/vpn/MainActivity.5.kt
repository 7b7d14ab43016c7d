package ru.minovel.vpn

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import ru.minovel.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val mainHandler = Handler(Looper.getMainLooper())
    private val chatAdapter = ParticipantChatAdapter()
    private var cachedWorkspaces: List<SavedWorkspace> = emptyList()
    private var pendingNotificationRequestReason: NotificationRequestReason? = null
    private var currentMainTab: MainScreenTab = MainScreenTab.PROFILE
    private var currentPayload: BootstrapPayload? = null
    private var currentChatApiUrl: String? = null
    private var currentChatRoomTitle: String? = null
    private var currentChatLatestId: Long = 0L
    private var chatSendInFlight: Boolean = false
    private var pendingRefreshPayload: BootstrapPayload? = null
    private var refreshScheduled: Boolean = false
    /**
     * The flag is cleared before refreshing, so a refreshAll call made during refreshNow posts a
     * new pass instead of being dropped.
     */
    private val refreshRunnable = Runnable {
        refreshScheduled = false
        // A null pending payload falls back to whatever currentPayload holds when the runnable
        // runs, not when it was queued.
        refreshNow(pendingRefreshPayload ?: currentPayload)
    }
    private val notificationsPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The grant result is ignored; refreshNotificationButton re-reads the actual
            // permission state.
            pendingNotificationRequestReason = null
            refreshNotificationButton()
        }

    // Coalesces repeated refresh requests into a single posted refresh.
    private fun refreshAll(payload: BootstrapPayload? = currentPayload) {
        // The last request before the post runs wins, and a null argument is replaced by
        // currentPayload at request time.
        pendingRefreshPayload = payload ?: currentPayload
        // A post is already queued, so only the payload is updated and the queued run picks it up.
        if (refreshScheduled) {
            return
        }
        refreshScheduled = true
        mainHandler.post(refreshRunnable)
    }

    /**
     * This runs synchronously and cancels any queued run, so the same refresh never happens twice;
     * the queued payload is discarded in favour of the argument.
     */
    private fun refreshImmediately(payload: BootstrapPayload? = currentPayload) {
        pendingRefreshPayload = null
        if (refreshScheduled) {
            mainHandler.removeCallbacks(refreshRunnable)
            refreshScheduled = false
        }
        refreshNow(payload)
    }

    private fun refreshNow(payload: BootstrapPayload? = currentPayload) {
        // Without a payload only the bare shell is drawn, and none of the buttons enabled below
        // are touched.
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
        // Chat is fetched only while its tab is visible, and without forcing a reload.
        if (currentMainTab == MainScreenTab.CHAT) {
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

    private fun configureChatUi() {
        binding.chatMessagesList.layoutManager = LinearLayoutManager(this).apply {
            // Keeps the list anchored to the bottom, so the newest messages stay in view when
            // there are too few to fill the screen.
            stackFromEnd = true
        }
        binding.chatMessagesList.adapter = chatAdapter
    }

    private fun refreshNotificationButton() {
        val notificationsGranted = notificationsGranted()
        binding.notificationSettingsButton.text =
            if (notificationsGranted) {
                getString(R.string.action_notifications_enabled)
            } else {
                getString(R.string.action_enable_notifications)
            }
    }

    private fun refreshNotificationPreferences() {
        val preferences = NotificationPreferencesStore.read(this)
        binding.chatNotificationsSwitch.isChecked = preferences.chatMessagesEnabled
        binding.updateNotificationsSwitch.isChecked = preferences.appUpdatesEnabled
        binding.vpnAlertsSwitch.isChecked = preferences.vpnAlertsEnabled
    }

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
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == 0

    private fun handleNotificationsSettingsAction() {
        if (notificationsGranted()) {
            showStatus(getString(R.string.status_notifications_enabled), false)
            // Push registration and chat sync need a profile, so they are skipped while no payload
            // is loaded.
            currentPayload?.let { payload ->
                PushRegistrationManager.refreshRegistration(this, payload)
                ChatSyncManager.kickNow(this)
            }
            refreshNotificationButton()
            return
        }
        if (Build.VERSION.SDK_INT >= 33) {
            pendingNotificationRequestReason = NotificationRequestReason.SETTINGS
            notificationsPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
        } else {
            showStatus(getString(R.string.status_notifications_enabled), false)
        }
    }

    private fun handleBatterySettingsAction() {
        // The status is read before the request, so the message reflects the state the user tapped
        // from.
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
        // Sending needs an endpoint and non-blank input, and is blocked while a send is in flight,
        // so repeated taps cannot start a second send.
        binding.chatSendButton.isEnabled = !chatApiUrl.isNullOrBlank() && textValue(binding.chatInput).isNotBlank() && !chatSendInFlight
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
            // With no endpoint, old messages are cleared and the latest id goes back to 0, so a
            // later endpoint starts from an empty history.
            chatAdapter.submit(emptyList())
            currentChatLatestId = 0L
            currentChatRoomTitle = chatConfig?.title?.takeIf { it.isNotBlank() } ?: getString(R.string.chat_tab_title)
        } else {
            binding.chatContentState.visibility = View.VISIBLE
            binding.chatEmptyState.visibility = View.GONE
        }
    }

}
