/*
 * Reads the installed package's version name, long version code and last update time from
 * PackageManager. On Android 13 and later it uses the flags-object overload, and on earlier
 * releases the deprecated int-flags call.
 */
package ru.minovel.vpn

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppBuildInfo {
    fun installed(context: Context): InstalledAppBuildInfo {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        return InstalledAppBuildInfo(
            packageInfo.versionName ?: "0.0.0",
            packageInfo.longVersionCode,
            packageInfo.lastUpdateTime,
        )
    }
}
