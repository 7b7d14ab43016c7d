package ru.minovel.vpn

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity with the bootstrap link of [backend] and waits until the profile is shown. */
internal fun launchWithProfile(backend: BackendStandInProcess): ActivityController<MainActivity> {
    // The VIEW intent carries the bootstrap URL the way a tapped link would.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(backend.bootstrapUrl()))
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // Visible main tabs are the sign that the profile has loaded; anything that touches the tabs
    // earlier would find them hidden.
    awaitMain { controller.get().findViewById<View>(R.id.mainTabs)!!.visibility == View.VISIBLE }
    return controller
}

@RunWith(ProviderInstallingTestRunner::class)
class ParticipantChatTest {
    /**
     * Holds an editable copy of the stub data, so a test can rewrite the profile without touching
     * stubs/backend/demo.
     */
    @get:Rule val temp = TemporaryFolder()


    private fun chatMessages(backend: BackendStandInProcess) =
        backend.state().getJSONObject("chat_messages").optJSONArray("demo")?.length() ?: 0

    @Test
    fun chatTabLoadsSendsAndPollsOnlyWhileShownKeepingOlderMessages() {
        BackendStandInProcess().use { backend ->
            backend.request("POST", "/app/v1/chat/demo?as=Anna", """{"text":"first"}""")
            launchWithProfile(backend).use { controller ->
                val activity = controller.get()
                val tabs = activity.findViewById<TabLayout>(R.id.mainTabs)!!
                val list = activity.findViewById<RecyclerView>(R.id.chatMessagesList)!!.adapter!!
                val input = activity.findViewById<TextView>(R.id.chatInput)!!
                val send = activity.findViewById<View>(R.id.chatSendButton)!!
                tabs.getTabAt(MainScreenTab.CHAT.index)!!.select()
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chatTabContent)!!.visibility)
                assertEquals("Чат MinoVel Demo", activity.findViewById<TextView>(R.id.chatTitleText)!!.text.toString())
                awaitMain { list.itemCount == 1 }

                input.text = "   "
                send.performClick()
                input.text = "hello from me"
                send.performClick()
                // The second item appearing together with a cleared input marks the send as
                // finished.
                awaitMain { list.itemCount == 2 && input.text.isEmpty() }
                assertEquals(2, chatMessages(backend))
                assertEquals("hello from me", backend.state().getJSONObject("chat_messages").getJSONArray("demo")
                    .getJSONObject(1).getString("text"))

                // Boris's message is added outside the app, so only a poll can bring it in; 15
                // seconds of fake time must let at least one poll run.
                backend.request("POST", "/app/v1/chat/demo?as=Boris", """{"text":"polled"}""")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
                awaitMain { list.itemCount == 3 }
                // A second 15-second advance with the count still at 3 shows repeated polls keep
                // older messages without duplicating them, and the ready status shows the last
                // poll finished.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
                awaitMain { activity.findViewById<TextView>(R.id.statusText)!!.text.toString() ==
                    activity.getString(R.string.chat_status_ready) }
                assertEquals(3, list.itemCount)

                // With the VPN tab shown, a new message is posted and time is advanced; the list
                // staying at 3 shows polling stopped. The real one-second sleep gives work on
                // other threads time to finish before the final idle delivers any result.
                tabs.getTabAt(MainScreenTab.VPN.index)!!.select()
                backend.request("POST", "/app/v1/chat/demo?as=Boris", """{"text":"while away"}""")
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
                Thread.sleep(1000)
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(3, list.itemCount)
            }
        }
    }

    @Test
    fun chatShowsErrorWithRetryThenTheEmptyRoom() {
        val data = temp.newFolder("data")
        // Copies the demo stub data so the profile can be rewritten in the temp folder.
        File("stubs/backend/demo").copyRecursively(data)
        val profile = File(data, "demo.json")
        // Points the profile's chat path at room instead of the token path; with no room.json
        // present, the first load is expected to fail.
        profile.writeText(profile.readText().replace("/app/v1/chat/\${TOKEN}", "/app/v1/chat/room"))
        BackendStandInProcess(data).use { backend ->
            launchWithProfile(backend).use { controller ->
                val activity = controller.get()
                val emptyState = activity.findViewById<View>(R.id.chatEmptyState)!!
                val content = activity.findViewById<View>(R.id.chatContentState)!!
                val status = activity.findViewById<TextView>(R.id.statusText)!!
                activity.findViewById<TabLayout>(R.id.mainTabs)!!.getTabAt(MainScreenTab.CHAT.index)!!.select()
                awaitMain { status.text.toString() == activity.getString(R.string.chat_status_failed) }
                assertEquals(View.VISIBLE, emptyState.visibility)
                assertEquals(View.GONE, content.visibility)
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chatRetryButton)!!.visibility)

                profile.copyTo(File(data, "room.json"))
                activity.findViewById<View>(R.id.chatRetryButton)!!.performClick()
                awaitMain { status.text.toString() == activity.getString(R.string.chat_status_ready) }
                assertEquals(View.GONE, emptyState.visibility)
                assertEquals(View.VISIBLE, content.visibility)
                assertEquals(activity.getString(R.string.chat_empty_room),
                    activity.findViewById<TextView>(R.id.chatSubtitleText)!!.text.toString())
                assertEquals(0, activity.findViewById<RecyclerView>(R.id.chatMessagesList)!!.adapter!!.itemCount)
            }
        }
    }
}
