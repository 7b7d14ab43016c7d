/*
 * Checks whether the app is exempt from battery optimization and whether the device maker looks
 * like Huawei or Honor, and opens system settings screens to change the exemption. Each request
 * method tries intents in a fixed order through launch and stops at the first that starts. If none
 * starts, it falls back to the app's details screen.
 */
package ru.minovel.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

object BatteryOptimizationManager {
    fun status(context: Context): BatteryOptimizationStatus {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager counts as not exempt, because the null-safe call yields null, and
        // null is not equal to true.
        val ignoring = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
        // Locale.ROOT keeps the match independent of the device language; for example, "HONOR"
        // becomes "honor" and matches.
        val huaweiLike = manufacturer.lowercase(Locale.ROOT).run {
            contains("huawei") || contains("honor")
        }
        return BatteryOptimizationStatus(
            ignoringOptimizations = ignoring,
            manufacturer = manufacturer,
            huaweiLike = huaweiLike
        )
    }

    fun requestBestEffort(activity: AppCompatActivity) {
        val status = status(activity)
        // The direct exemption prompt is sent only while the app is still optimized; an exempt app
        // goes straight to the system-wide list.
        if (!status.ignoringOptimizations) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${activity.packageName}"))
            if (launch(activity, intent)) return
        }

        if (launch(activity, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return
        openAppDetails(activity)
    }

    fun openHuaweiHelp(activity: AppCompatActivity) {
        val candidates = listOf(
            Intent().setClassName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ),
            Intent().setClassName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"
            ),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${activity.packageName}"))
        )
        // The method returns on the first candidate that starts, so later candidates and the final
        // fallback run only if every earlier one failed.
        candidates.forEach { intent ->
            if (launch(activity, intent)) return
        }
        openAppDetails(activity)
    }

    /**
     * This is the last resort for both request methods, and its result is ignored.
     */
    private fun openAppDetails(activity: AppCompatActivity) {
        launch(
            activity,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:${activity.packageName}"))
        )
    }

    /**
     * Returns true once startActivity returns normally and false on any Throwable, such as
     * ActivityNotFoundException when nothing handles the intent.
     */
    private fun launch(context: Context, intent: Intent): Boolean {
        return try {
            // NEW_TASK lets the call work from a non-activity context; addFlags changes the passed
            // intent itself.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Throwable) {
            false
        }
    }
}
