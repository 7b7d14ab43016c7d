package ru.minovel.vpn

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.minovel.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    companion object

    private lateinit var binding: ActivityMainBinding
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentPublicVpnState: PublicVpnState = PublicVpnState.idle()
    private var currentNativeVpnState: NativeVpnState = NativeVpnState.idle()
    private var currentPublicDpiProfile: PublicDpiProfile? = null
    private var currentPayload: BootstrapPayload? = null
    private var currentChatApiUrl: String? = null
    private var currentChatRoomTitle: String = ""
    private var currentChatLatestId: Long = 0L
    private var chatLoadInFlight = false
    private var chatSendInFlight = false
    private var updatingModeToggle = false
    private val chatAdapter = ParticipantChatAdapter()
    private var currentMainTab = MainScreenTab.CHAT

    // Reloads the chat and reschedules itself while polling is active.
    private val chatPollRunnable = object : Runnable {
        override fun run() {
            loadChat(forceReload = true)
            // Each run posts itself again, so polling continues until stopChatPolling removes the
            // pending callback.
            mainHandler.postDelayed(this, 15_000L)
        }
    }

    private fun loadChat(forceReload: Boolean) {
        // Chat is only fetched while its tab is shown, so polling on another tab does no network
        // work.
        if (currentMainTab != MainScreenTab.CHAT) {
            return
        }
        val chatApiUrl = currentChatApiUrl.orEmpty()
        // Without a chat URL, nothing is fetched and the tab is redrawn from the current payload.
        if (chatApiUrl.isBlank()) {
            refreshChatTab(currentPayload)
            return
        }
        // A forced reload skips the in-flight guard, so polling and post-send refreshes still run
        // while an earlier fetch is pending. The single-thread executor runs them one after
        // another.
        if (chatLoadInFlight && !forceReload) {
            return
        }
        chatLoadInFlight = true
        binding.chatProgressBar.isVisible = true
        showStatus(getString(R.string.chat_status_loading), false)
        // A forced reload passes 0 to fetch from the start. Otherwise only messages after the last
        // seen id are requested, e.g. latestId 42 asks for ids above 42.
        val afterId = if (forceReload) 0L else currentChatLatestId
        executor.execute {
            runCatching {
                ParticipantChatRepository.fetch(
                    baseUrl = chatApiUrl,
                    afterId = afterId
                )
            }.onSuccess { snapshot ->
                mainHandler.post {
                    chatLoadInFlight = false
                    binding.chatProgressBar.isVisible = false
                    binding.chatEmptyState.isVisible = false
                    binding.chatContentState.isVisible = true
                    binding.chatSubtitleText.text = if (snapshot.messages.isEmpty()) {
                        getString(R.string.chat_empty_room)
                    } else {
                        snapshot.participantDisplayName
                            ?.takeIf { it.isNotBlank() }
                            ?.let { getString(R.string.status_greeting, it) }
                            ?: getString(R.string.chat_tab_subtitle)
                    }
                    renderChatMessages(snapshot.messages)
                    currentChatLatestId = snapshot.latestId
                    // A blank room title from the server keeps whatever title is already on
                    // screen.
                    currentChatRoomTitle = snapshot.roomTitle.ifBlank {
                        binding.chatTitleText.text?.toString().orEmpty()
                    }
                    ChatSyncManager.recordForegroundSeen(
                        context = this@MainActivity,
                        apiUrl = chatApiUrl,
                        latestId = snapshot.latestId,
                        roomTitle = currentChatRoomTitle.ifBlank {
                            getString(R.string.chat_tab_title)
                        }
                    )
                    showStatus(getString(R.string.chat_status_ready), false)
                }
            }.onFailure { error ->
                mainHandler.post {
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

    private fun renderChatMessages(messages: List<ParticipantChatMessage>) {
        chatAdapter.submit(messages)
        if (messages.isNotEmpty()) {
            // Jump to the newest message, which is last in the list.
            binding.chatMessagesList.scrollToPosition(messages.lastIndex)
        }
    }

    private fun sendChatMessage() {
        val chatApiUrl = currentChatApiUrl.orEmpty()
        val text = binding.chatInput.textValue().trim()
        // The in-flight flag and the disabled button prevent sending the same text twice.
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
                    baseUrl = chatApiUrl,
                    messageBody = text
                )
            }.onSuccess {
                mainHandler.post {
                    chatSendInFlight = false
                    binding.chatSendButton.isEnabled = true
                    binding.chatInput.setText("")
                    showStatus(getString(R.string.chat_status_sent), false)
                    // After a successful send, the history is reloaded in full so the new message
                    // appears.
                    loadChat(forceReload = true)
                }
            }.onFailure { error ->
                mainHandler.post {
                    chatSendInFlight = false
                    binding.chatSendButton.isEnabled = chatApiUrl.isNotBlank()
                    binding.chatComposerLayout.error =
                        error.message.orEmpty().ifBlank { getString(R.string.chat_status_send_failed) }
                    showStatus(getString(R.string.chat_status_send_failed), isError = true)
                }
            }
        }
    }

    private fun scheduleChatPolling() {
        // Removing first keeps a single polling chain alive; posting twice would start two chains
        // that each reschedule every 15 seconds.
        mainHandler.removeCallbacks(chatPollRunnable)
        mainHandler.postDelayed(chatPollRunnable, 15_000L)
    }

    private fun stopChatPolling() {
        mainHandler.removeCallbacks(chatPollRunnable)
    }

    private fun updatePublicState(newState: PublicVpnState) {
        currentPublicVpnState = newState
    }

    private fun updateNativeState(newState: NativeVpnState) {
        currentNativeVpnState = newState
    }

    private fun refreshPublicUi(payload: BootstrapPayload) {
        val publicPlan = VpnConnectionController.selectedPublicPlan(
            context = this,
            payload = payload,
            dpiProfile = currentPublicDpiProfile
        )
        val privateVpnActive = isPrivateVpnActive()
        refreshPublicCard(payload, publicPlan)
        refreshConnectionCard(publicPlan, currentPublicVpnState, privateVpnActive)
    }

    private fun refreshModeToggle(payload: BootstrapPayload) {
        val hasPublic = payload.publicProfile.nodes.isNotEmpty()
        binding.connectPublicButton.isEnabled = hasPublic
        binding.connectPrivateButton.isEnabled = false
        // Only public mode is offered here: the private button is always disabled and the mode is
        // forced to PUBLIC.
        VpnConnectionController.setMode(this, VpnConnectMode.PUBLIC)
        // This flag is set around the programmatic check so the toggle's listener can tell it
        // apart from a user tap. The finally block resets it even if check throws.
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

}
