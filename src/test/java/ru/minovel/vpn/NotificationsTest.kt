/*
 * Covers chat notifications from ChatRefreshWorker, the notification settings UI and
 * NotificationPreferencesStore. runChatWorker builds WorkerParameters by hand and calls doWork
 * synchronously. workStates maps work ids to states for one unique name, so tests can spot newly
 * enqueued runs. The first test checks which chat messages lead to one summary notification and
 * that the chat preference silences them. The second walks the permission request, push
 * re-registration, an immediate sync and the switches. The third checks preference defaults and
 * clear.
 */
package ru.minovel.vpn

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(ProviderInstallingTestRunner::class)
class NotificationsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)


    /** Runs the worker as WorkManager would (work-testing is not to be had here). */
    private fun runChatWorker(): ListenableWorker.Result = ChatRefreshWorker(app, WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
        Executor { it.run() }, EmptyCoroutineContext, WorkManagerTaskExecutor(Executor { it.run() }),
        DefaultWorkerFactory, ProgressUpdater { _, _, _ -> error("unused") },
        ForegroundUpdater { _, _, _ -> error("unused") })).doWork()

    /**
     * Keyed by work id, so a later snapshot can be compared with an earlier set of ids.
     */
    private fun workStates(name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().associate { it.id to it.state }

    @Test
    fun chatWorkerNotifiesNewMessagesFromOthersOnly() {
        // Exactly one periodic chat work is already enqueued at app start, tagged with the
        // worker's class name.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("minovel_chat_periodic_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
        assertTrue(ChatRefreshWorker::class.java.name in periodic.tags)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        BackendStandInProcess().use { backend ->
            WorkspaceStore.save(app, BootstrapRepository.fetchEnvelope(backend.bootstrapUrl()))
            // ?as=Anna posts as another participant. The message posted before the first run and
            // the user's own message both leave no notification.
            backend.request("POST", "/app/v1/chat/demo?as=Anna", """{"text":"before the first run"}""")
            assertEquals(ListenableWorker.Result.success(), runChatWorker())
            backend.request("POST", "/app/v1/chat/demo", """{"text":"my own"}""")
            assertEquals(ListenableWorker.Result.success(), runChatWorker())
            assertEquals(0, notifications.size())

            backend.request("POST", "/app/v1/chat/demo?as=Anna", """{"text":"news"}""")
            backend.request("POST", "/app/v1/chat/demo?as=Boris", """{"text":"more news"}""")
            assertEquals(ListenableWorker.Result.success(), runChatWorker())
            // Two new messages from others yield one notification. Its title counts 2, and its
            // text is the newest message.
            val notification = notifications.allNotifications.single()
            assertEquals("minovel_chat_messages", notification.channelId)
            assertEquals("Чат MinoVel Demo: новых сообщений: 2", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
            assertEquals("more news", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
            // Tapping it opens MainActivity on the chat tab.
            assertEquals(MinoVelNav.TAB_CHAT, shadowOf(notification.contentIntent).savedIntent.getStringExtra(MinoVelNav.EXTRA_OPEN_TAB))

            manager.cancelAll()
            // With chat notifications turned off, a new message from others posts nothing.
            NotificationPreferencesStore.setChatMessagesEnabled(app, false)
            backend.request("POST", "/app/v1/chat/demo?as=Anna", """{"text":"while off"}""")
            assertEquals(ListenableWorker.Result.success(), runChatWorker())
            assertEquals(0, notifications.size())
        }
    }

    @Test
    fun notificationSettingsAskPermissionAndSwitchesStorePreferences() {
        // The three channels exist from app start, before any activity runs.
        for (channel in listOf("minovel_chat_messages", "minovel_app_updates", "minovel_vpn_alerts")) {
            assertNotNull(channel, manager.getNotificationChannel(channel))
        }
        BackendStandInProcess().use { backend ->
            launchWithProfile(backend).use { controller ->
                val activity = controller.get()
                val status = activity.findViewById<TextView>(R.id.statusText)!!
                // Must follow a click that asked for the permission, since it reads
                // lastRequestedPermission.
                fun answerPermission(granted: Boolean) {
                    val request = shadowOf(activity).lastRequestedPermission
                    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
                    if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                    // As Android answers: through the permission request's activity result.
                    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                        Activity.RESULT_OK, Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
                    // Idling runs the activity's result callback before the status is read.
                    shadowOf(Looper.getMainLooper()).idle()
                }
                val button = activity.findViewById<TextView>(R.id.notificationSettingsButton)!!
                button.performClick()
                answerPermission(granted = false)
                // A denial leaves the status asking for the permission.
                assertEquals(activity.getString(R.string.status_notifications_request), status.text.toString())

                // Push registers even without the permission. Removing that registration lets the
                // later wait show a fresh one after the grant.
                awaitMain { backend.state().getJSONArray("push_registrations").length() == 1 }
                backend.request("POST", "/app/v1/push/unregister",
                    backend.state().getJSONArray("push_registrations").getJSONObject(0).toString())
                // Ids from before the grant, so the check below finds a newly enqueued immediate
                // sync.
                val kicksBefore = workStates("minovel_chat_immediate_sync").keys
                button.performClick()
                answerPermission(granted = true)
                assertEquals(activity.getString(R.string.status_notifications_enabled), status.text.toString())
                assertEquals(activity.getString(R.string.action_notifications_enabled), button.text.toString())
                awaitMain { backend.state().getJSONArray("push_registrations").length() == 1 }
                assertTrue(workStates("minovel_chat_immediate_sync").any { (id, state) ->
                    id !in kicksBefore && state == WorkInfo.State.ENQUEUED })

                fun toggle(id: Int, statusText: Int) {
                    val switch = activity.findViewById<CompoundButton>(id)!!
                    assertTrue(switch.isChecked)
                    // The switch is marked pressed during the click, as a real tap leaves it.
                    switch.isPressed = true
                    switch.performClick()
                    switch.isPressed = false
                    assertFalse(switch.isChecked)
                    assertEquals(activity.getString(statusText), status.text.toString())
                }
                toggle(R.id.chatNotificationsSwitch, R.string.status_chat_notifications_disabled)
                // Turning chat notifications off cancels the periodic chat sync.
                assertEquals(setOf(WorkInfo.State.CANCELLED), workStates("minovel_chat_periodic_sync").values.toSet())
                toggle(R.id.updateNotificationsSwitch, R.string.status_update_notifications_disabled)
                toggle(R.id.vpnAlertsSwitch, R.string.status_vpn_alerts_disabled)
                assertEquals(NotificationPreferences(false, false, false), NotificationPreferencesStore.read(app))
            }
        }
    }

    @Test
    fun notificationPreferencesDefaultToOnAndClearRestoresThem() {
        // Field order is chat, updates, VPN alerts: turning updates off gives (true, false, true).
        assertEquals(NotificationPreferences(true, true, true), NotificationPreferencesStore.read(app))
        NotificationPreferencesStore.setAppUpdatesEnabled(app, false)
        assertEquals(NotificationPreferences(true, false, true), NotificationPreferencesStore.read(app))
        assertFalse(NotificationPreferencesStore.isAppUpdatesEnabled(app))
        assertTrue(NotificationPreferencesStore.isChatMessagesEnabled(app) && NotificationPreferencesStore.isVpnAlertsEnabled(app))
        // clear restores all three defaults.
        NotificationPreferencesStore.clear(app)
        assertEquals(NotificationPreferences(true, true, true), NotificationPreferencesStore.read(app))
    }
}
