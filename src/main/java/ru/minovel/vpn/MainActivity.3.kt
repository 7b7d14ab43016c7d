package ru.minovel.vpn

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import ru.minovel.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Null means no profile is loaded. hasLoadedProfile and the toggle listener rely on this.
     */
    private var currentPayload: BootstrapPayload? = null
    /**
     * Set while the mode toggle is changed from code, so the checked listener ignores the events
     * that change causes.
     */
    private var updatingModeToggle = false
    private var chatSendInFlight = false
    private var currentChatApiUrl: String? = null
    private var currentMainTab: MainScreenTab = MainScreenTab.VPN

    companion object

    private fun wireActions() {
        binding.connectModeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked || updatingModeToggle) return@addOnButtonCheckedListener
            // Mode changes are ignored until a profile is loaded, and the toggle is left as the
            // user set it.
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
                        // Reset in finally so that a throwing check() cannot leave the listener
                        // muted for good.
                        updatingModeToggle = false
                    }
                    // Both branches end in PUBLIC mode, so the stored mode never becomes private
                    // from this toggle.
                    VpnConnectionController.setMode(this@MainActivity, VpnConnectMode.PUBLIC)
                    refreshAll(payload)
                }
            }
        }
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
                // Both the periodic and the immediate sync are cancelled, since enabling can start
                // either one.
                ChatSyncManager.cancelPeriodic(this)
                ChatSyncManager.cancelImmediate(this)
                showStatus(getString(R.string.status_chat_notifications_disabled), false)
            }
            refreshNotificationPreferences()
        }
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
        binding.chatInput.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(text: Editable?) {
                    // Send is enabled only when a chat API URL is set, the text is not blank and
                    // no send is pending. This is re-evaluated only when the text changes.
                    binding.chatSendButton.isEnabled =
                        !currentChatApiUrl.isNullOrBlank() &&
                            !text.isNullOrBlank() &&
                            !chatSendInFlight
                }
            },
        )
    }

    private fun setupTabs() {
        // showMainTab is also called directly because select() on a tab that is already selected
        // reports a reselect, which is ignored here. It also runs when getTabAt returns null.
        binding.mainTabs.getTabAt(currentMainTab.index)?.select()
        showMainTab(currentMainTab)
    }

    private fun hasLoadedProfile(): Boolean = currentPayload != null

    /**
     * Without a profile only the profile card is shown. With one, the tabs and settings card
     * appear and the profile card is hidden.
     */
    private fun applyShellVisibility(hasProfile: Boolean) {
        binding.mainTabs.visibility = if (hasProfile) View.VISIBLE else View.GONE
        binding.profileCard.visibility = if (hasProfile) View.GONE else View.VISIBLE
        binding.settingsCard.visibility = if (hasProfile) View.VISIBLE else View.GONE
    }
}
