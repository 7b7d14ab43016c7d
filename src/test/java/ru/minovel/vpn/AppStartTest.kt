package ru.minovel.vpn

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(ProviderInstallingTestRunner::class)
class AppStartTest {
    @Test
    fun appAndMainActivityStartWithTheEmptyShell() {
        assertTrue(RuntimeEnvironment.getApplication() is MinoVelApp)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertEquals(View.GONE, activity.findViewById<View>(R.id.mainTabs)!!.visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.profileCard)!!.visibility)
            assertEquals(activity.getString(R.string.summary_default_title),
                activity.findViewById<TextView>(R.id.profileNameText)!!.text.toString())
        }
    }
}
