/*
 * Lists installed apps as TunnelAppInfo entries, either only those with a launcher activity or
 * every installed package. loadCatalog first collects the launcher package names into a set, then
 * turns each installed ApplicationInfo into an entry through buildAppInfo. buildAppInfo drops
 * blank names and this app's own package, and in filtered mode any package missing from the
 * launcher set. The results are then de-duplicated by package name and sorted: non-system apps
 * come first, then launcher apps, then by label ignoring case.
 */
package ru.minovel.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

object InstalledTunnelAppCatalog {
    fun load(context: Context): List<TunnelAppInfo> {
        return loadCatalog(context, userFacingOnly = true)
    }

    fun loadAll(context: Context): List<TunnelAppInfo> {
        return loadCatalog(context, userFacingOnly = false)
    }
    private fun loadCatalog(context: Context, userFacingOnly: Boolean): List<TunnelAppInfo> {
        val packageManager = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The launcher query runs once per load and is turned into a set, so the per-app check in
        // buildAppInfo is a simple lookup. API 33 and later need the ResolveInfoFlags overload,
        // and older levels use the int one.
        val launcherPackages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            packageManager.queryIntentActivities(launcherIntent, 0)
        }.mapNotNull { resolveInfo ->
            resolveInfo.activityInfo?.packageName?.trim()?.takeIf { it.isNotBlank() }
        }
            .toSet()
        val installedApplications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        } else {
            packageManager.getInstalledApplications(0)
        }
        // In the sort, false comes before true for isSystem, and hasLauncher is descending. So a
        // user app "Zeta" with no launcher still comes before a system app "Alpha", while two user
        // launcher apps sort alphabetically.
        return installedApplications
            .asSequence()
            .mapNotNull { appInfo -> buildAppInfo(context, packageManager, appInfo, launcherPackages, userFacingOnly) }
            .distinctBy { it.packageName }
            .sortedWith(
                compareBy<TunnelAppInfo> { it.isSystem }
                    .thenByDescending { it.hasLauncher }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
            )
            .toList()
    }

    private fun buildAppInfo(
        context: Context,
        packageManager: PackageManager,
        appInfo: ApplicationInfo,
        launcherPackages: Set<String>,
        userFacingOnly: Boolean
    ): TunnelAppInfo? {
        val packageName = appInfo.packageName?.trim().orEmpty()
        // A blank name after trimming, or this app itself, never becomes an entry.
        if (packageName.isBlank() || packageName == context.packageName) {
            return null
        }
        val isUpdatedSystem = (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        // A system app that has been updated counts as non-system, so it sorts with user apps.
        val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 && !isUpdatedSystem
        val hasLauncher = packageName in launcherPackages
        if (userFacingOnly && !hasLauncher) {
            return null
        }
        // If getApplicationLabel throws or gives a blank label, the package name is used as the
        // label.
        val label = runCatching {
            packageManager.getApplicationLabel(appInfo).toString().trim()
        }.getOrDefault("")
            .ifBlank { packageName }
        return TunnelAppInfo(
            packageName = packageName,
            label = label,
            hasLauncher = hasLauncher,
            isSystem = isSystem
        )
    }

}
