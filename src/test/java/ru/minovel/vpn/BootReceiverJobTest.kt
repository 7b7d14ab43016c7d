package ru.minovel.vpn

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(ProviderInstallingTestRunner::class)
class BootReceiverJobTest {
    private val app = RuntimeEnvironment.getApplication()


    @Test
    fun bootAndUpdateSetUpChannelsWorkersAndPush() {
        BackendStandInProcess().use { backend ->
            WorkspaceStore.save(app, BootstrapRepository.fetchEnvelope(backend.bootstrapUrl()))
            val notifications = app.getSystemService(NotificationManager::class.java)!!
            val work = WorkManager.getInstance(app)
            // last() takes the newest entry for each unique name, so after re-enqueueing it reads
            // the new work and not the earlier cancelled one.
            fun periodic() = listOf("minovel_workspace_periodic_sync", "minovel_chat_periodic_sync")
                .map { name -> work.getWorkInfosForUniqueWork(name).get().last().state }

            for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
                // What MinoVelApp set up at its start is undone, so only the receiver can bring it back.
                notifications.notificationChannels.forEach { notifications.deleteNotificationChannel(it.id) }
                work.cancelAllWork().result.get()
                PushRegistrationManager.clear(app)
                assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), periodic())

                app.sendBroadcast(Intent(action))
                // sendBroadcast only queues delivery; idling the main looper runs the receiver
                // before the asserts.
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(setOf("minovel_chat_messages", "minovel_app_updates", "minovel_vpn_alerts"),
                    notifications.notificationChannels.map { it.id }.toSet())
                assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), periodic())
                // Registration finishes asynchronously, so the loop waits for the timestamp before
                // it reads the registered flag.
                awaitMain { PushRegistrationManager.readState(app).lastRegisterAtMillis > 0 }
                assertEquals(true, PushRegistrationManager.readState(app).registered)
            }
            val registrations = backend.state().getJSONArray("push_registrations")
            assertEquals(1, registrations.length())
            assertEquals("demo", registrations.getJSONObject(0).getString("token_or_slug"))
        }
    }
}
