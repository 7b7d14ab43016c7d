/*
 * Background job that polls the chat API once and posts a notification for new messages from
 * others. It stops early with success when chat notifications are off, or when no workspace,
 * payload or API URL is available. The sync state from ChatSyncManager sets the fetch cursor and
 * is updated after each successful fetch, while failures are recorded and retried.
 */
package ru.minovel.vpn

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class ChatRefreshWorker(
  appContext: Context,
  params: WorkerParameters
) : Worker(appContext, params) {
  override fun doWork(): Result {
    // Disabled notifications also cancel any pending immediate sync.
    if (!NotificationPreferencesStore.isChatMessagesEnabled(applicationContext)) {
      ChatSyncManager.cancelImmediate(applicationContext)
      return Result.success()
    }
    ChatSyncManager.recordAttempt(applicationContext)

    val workspace = WorkspaceStore.activeWorkspace(applicationContext) ?: return Result.success()
    val payload = runCatching { BootstrapParser.parse(workspace.rawJson) }.getOrNull() ?: return Result.success()
    val apiUrl = ChatEndpointResolver.resolveApiUrl(payload).orEmpty()
    if (apiUrl.isBlank()) return Result.success()

    val localState = ChatSyncManager.readState(applicationContext)

    return try {
      val snapshot = ParticipantChatRepository.fetch(
        apiUrl = apiUrl,
        sinceId = if (localState.initialized) localState.lastSeenMessageId else 0L
      )
      // Before the state is initialized nothing is announced, because this first fetch only sets
      // the baseline that recordForegroundSeen stores.
      val incomingMessages = if (localState.initialized) {
        snapshot.messages.filter { it.id > localState.lastSeenMessageId && !it.mine }
      } else {
        emptyList()
      }
      if (incomingMessages.isNotEmpty()) {
        // The notification previews the last incoming message in list order and counts all of
        // them.
        val lastMessage = incomingMessages.last()
        MinoVelNotificationManager.showChatMessagesNotification(
          context = applicationContext,
          roomTitle = snapshot.roomTitle.ifBlank { localState.roomTitle ?: applicationContext.getString(R.string.chat_tab_title) },
          senderDisplayName = lastMessage.senderDisplayName,
          previewText = lastMessage.text,
          newMessageCount = incomingMessages.size
        )
      }
      ChatSyncManager.recordForegroundSeen(
        context = applicationContext,
        apiUrl = apiUrl,
        latestMessageId = snapshot.latestId,
        roomTitle = snapshot.roomTitle
      )
      Result.success()
    } catch (error: Exception) {
      ChatSyncManager.recordFailure(
        context = applicationContext,
        error = "${error.javaClass.simpleName}: ${error.message ?: "chat_sync_error"}"
      )
      // Any exception is recorded as its class name plus message, and WorkManager then retries the
      // job.
      Result.retry()
    }
  }
}
