package ru.minovel.vpn

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(ProviderInstallingTestRunner::class)
class BatteryOptimizationTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun setExempt(exempt: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, exempt)

    @Test
    fun settingsTabShowsTheExemptionAndOpensItsScreens() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val statusText = activity.findViewById<TextView>(R.id.batteryStatusText)!!
            val button = activity.findViewById<TextView>(R.id.batterySettingsButton)!!
            val huaweiHelp = activity.findViewById<View>(R.id.huaweiBackgroundHelpButton)!!
            assertEquals(activity.getString(R.string.battery_status_restricted), statusText.text)
            assertEquals(View.GONE, huaweiHelp.visibility)
            button.performClick()
            val request = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
            assertEquals("package:ru.minovel.vpn", request.dataString)

            // Back from the system screen, exempt now, on a Huawei phone.
            setExempt(true)
            ShadowBuild.setManufacturer("HUAWEI")
            controller.pause().resume()
            awaitMain { true }
            assertEquals(activity.getString(R.string.battery_status_unrestricted), statusText.text)
            assertEquals(activity.getString(R.string.action_open_background_settings), button.text)
            button.performClick()
            assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
            assertEquals(View.VISIBLE, huaweiHelp.visibility)
            huaweiHelp.performClick()
            assertEquals("com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                shadowOf(activity).nextStartedActivity.component!!.className)
            assertEquals(activity.getString(R.string.status_huawei_background_help_opened),
                activity.findViewById<TextView>(R.id.statusText)!!.text)
        }
    }

    /** Only screens this device has can start; each call falls back to the next one that does. */
    @Test
    fun fallsBackToTheNearestScreenTheDeviceHas() {
        ShadowBuild.setManufacturer("HONOR")
        assertTrue(BatteryOptimizationManager.status(app).huaweiLike)
        ShadowBuild.setManufacturer("samsung")
        assertFalse(BatteryOptimizationManager.status(app).huaweiLike)

        shadowOf(app).checkActivities(true)
        val packages = shadowOf(app.packageManager)
        fun offer(component: ComponentName, filter: IntentFilter? = null) {
            packages.addActivityIfNotPresent(component)
            if (filter != null) packages.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val opened = { shadowOf(activity).nextStartedActivity }
            BatteryOptimizationManager.requestBestEffort(activity)
            assertNull(opened())

            offer(ComponentName("com.android.settings", "AppDetails"),
                IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package") })
            BatteryOptimizationManager.requestBestEffort(activity)
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().action)
            BatteryOptimizationManager.openHuaweiHelp(activity)
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().action)

            offer(ComponentName("com.android.settings", "BatteryList"), IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            BatteryOptimizationManager.requestBestEffort(activity)
            assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened().action)

            val protect = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
            offer(protect)
            BatteryOptimizationManager.openHuaweiHelp(activity)
            assertEquals(protect, opened().component)
        }
    }
}
