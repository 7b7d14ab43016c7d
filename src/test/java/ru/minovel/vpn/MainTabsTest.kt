package ru.minovel.vpn

import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(ProviderInstallingTestRunner::class)
class MainTabsTest {

    @Test
    fun tabsSwitchContentAndNotificationIntentsOpenTheirTab() {
        BackendStandInProcess().use { backend ->
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                val activity = controller.get()
                val tabs = activity.findViewById<TabLayout>(R.id.mainTabs)!!
                // The list order must match MainScreenTab indices, because assertShown uses
                // tab.index to pick the view expected to be visible.
                val contents = listOf(R.id.vpnTabContent, R.id.chatTabContent, R.id.profileTabContent)
                    .map { activity.findViewById<View>(it)!! }
                fun assertShown(tab: MainScreenTab) {
                    assertEquals(contents.indices.map { if (it == tab.index) View.VISIBLE else View.GONE },
                        contents.map { it.visibility })
                }
                // Before any profile exists, the chat request is ignored and settings content
                // stays shown.
                controller.newIntent(MinoVelNav.mainIntent(activity, MinoVelNav.TAB_CHAT))
                assertEquals(View.GONE, tabs.visibility)
                assertShown(MainScreenTab.SETTINGS)

                activity.findViewById<TextView>(R.id.bootstrapInput)!!.text = backend.bootstrapUrl()
                activity.findViewById<View>(R.id.loadButton)!!.performClick()
                // Loading is asynchronous, and the tabs become visible only once the profile is in
                // place.
                awaitMain { tabs.visibility == View.VISIBLE }
                for (tab in listOf(MainScreenTab.VPN, MainScreenTab.CHAT, MainScreenTab.SETTINGS)) {
                    tabs.getTabAt(tab.index)!!.select()
                    assertShown(tab)
                }
                for ((extra, tab) in listOf(MinoVelNav.TAB_CHAT to MainScreenTab.CHAT,
                        MinoVelNav.TAB_VPN to MainScreenTab.VPN, MinoVelNav.TAB_SETTINGS to MainScreenTab.SETTINGS)) {
                    // newIntent on the running activity switches both the content and the
                    // TabLayout selection.
                    controller.newIntent(MinoVelNav.mainIntent(activity, extra))
                    assertShown(tab)
                    assertEquals(tab.index, tabs.selectedTabPosition)
                }
            }
        }
    }

    @Test
    fun notificationTapStartingTheClosedAppOpensItsTabOverTheSavedProfile() {
        BackendStandInProcess().use { backend ->
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                val activity = controller.get()
                activity.findViewById<TextView>(R.id.bootstrapInput)!!.text = backend.bootstrapUrl()
                activity.findViewById<View>(R.id.loadButton)!!.performClick()
                awaitMain { activity.findViewById<View>(R.id.mainTabs)!!.visibility == View.VISIBLE }
            }
            val app = RuntimeEnvironment.getApplication()
            // The first activity is destroyed when its use block ends, so this one relies only on
            // the saved profile.
            Robolectric.buildActivity(MainActivity::class.java, MinoVelNav.mainIntent(app, MinoVelNav.TAB_CHAT)).setup().use { controller ->
                val activity = controller.get()
                // The progress bar hides once the saved profile is loaded, and only then is the
                // requested tab applied.
                awaitMain { activity.findViewById<View>(R.id.progressBar)!!.visibility != View.VISIBLE }
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chatTabContent)!!.visibility)
                assertEquals(MainScreenTab.CHAT.index, activity.findViewById<TabLayout>(R.id.mainTabs)!!.selectedTabPosition)
            }
        }
    }
}
