package ru.minovel.vpn

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(ProviderInstallingTestRunner::class)
class AppResetTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun pendingWork() = WorkManager.getInstance(app)
        .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get()

    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { true }
    }

    /** Loads the demo profile and waits until the device is registered for push at the stand-in. */
    private fun loadDemo(backend: BackendStandInProcess): MainActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(backend.bootstrapUrl()))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        awaitMain { backend.state().getJSONArray("push_registrations").length() == 1 }
        return activity
    }

    /** The restart the reset asks for: MainActivity alone in a new task. */
    private fun assertRestartsEmpty(intent: Intent) {
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            intent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
            val restarted = controller.get()
            assertEquals(View.GONE, restarted.findViewById<View>(R.id.mainTabs)!!.visibility)
            assertEquals(restarted.getString(R.string.summary_default_title),
                restarted.findViewById<TextView>(R.id.profileNameText)!!.text.toString())
        }
    }

    @Test
    fun resetProfileWipesEverythingUnregistersAndRestartsEmpty() {
        BackendStandInProcess().use { backend ->
            val activity = loadDemo(backend)
            val download = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MinoVel-1.1.apk")
            download.writeText("apk")
            CookieManager.getInstance().setCookie(backend.baseUrl, "session=1")
            NotificationPreferencesStore.setChatMessagesEnabled(app, false)
            assertTrue(pendingWork().isNotEmpty())

            activity.findViewById<View>(R.id.resetProfileButton)!!.performClick()
            confirmLatestDialog()

            awaitMain { backend.state().getJSONArray("push_unregistrations").length() == 1 }
            val unregistration = backend.state().getJSONArray("push_unregistrations").getJSONObject(0)
            assertEquals("demo", unregistration.getString("token_or_slug"))
            assertTrue(unregistration.getBoolean("was_registered"))
            assertEquals(0, backend.state().getJSONArray("push_registrations").length())
            assertTrue(WorkspaceStore.list(app).isEmpty())
            assertFalse(PushRegistrationManager.readState(app).registered)
            assertTrue(NotificationPreferencesStore.read(app).chatMessagesEnabled)
            assertFalse(download.exists())
            assertNull(CookieManager.getInstance().getCookie(backend.baseUrl))
            assertTrue(pendingWork().isEmpty())
            assertRestartsEmpty(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun securityScreenResetWipesAndRestarts() {
        BackendStandInProcess().use { backend ->
            val main = loadDemo(backend)
            main.findViewById<View>(R.id.openSecurityButton)!!.performClick()
            val securityIntent = shadowOf(main).nextStartedActivity
            val security = Robolectric.buildActivity(SecurityActivity::class.java, securityIntent).setup().get()

            security.findViewById<View>(R.id.resetAppButton)!!.performClick()
            confirmLatestDialog()

            assertEquals(security.getString(R.string.toast_security_reset_done), ShadowToast.getTextOfLatestToast())
            awaitMain { backend.state().getJSONArray("push_unregistrations").length() == 1 }
            assertTrue(WorkspaceStore.list(app).isEmpty())
            assertRestartsEmpty(shadowOf(security).nextStartedActivity)
        }
    }
}
