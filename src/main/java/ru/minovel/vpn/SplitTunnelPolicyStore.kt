/*
 * Stores the split-tunneling mode and package set in preferences and turns them into rules for two
 * tunnel engines. Packages are saved as a sorted JSON array and read back leniently. Both
 * converters first drop saved packages that are no longer installed. The Xray path returns the
 * list of packages to keep out of the tunnel. The AmneziaWG path rewrites config text by removing
 * any existing application rule lines and adding one fresh line to the [Interface] section.
 */
package ru.minovel.vpn

import android.content.Context
import java.io.IOException
import org.json.JSONArray

/**
 * Persistent source of truth for Android split-tunneling.
 *
 * The same mode and package selection is converted both to the Xray blocked-application
 * list and to AmneziaWG application rules.
 */
object SplitTunnelPolicyStore {
    private const val PREFS = "minovel_split_tunnel"
    private const val KEY_MODE = "mode"
    private const val KEY_PACKAGES = "packages"

    fun read(context: Context): SplitTunnelPolicy {
        val prefs = SecurePrefs.open(context, PREFS)
        val mode = SplitTunnelMode.fromWireValue(prefs.getString(KEY_MODE, null))
        val packages = readPackages(prefs.getString(KEY_PACKAGES, null))
        return SplitTunnelPolicy(mode, packages)
    }

    fun write(context: Context, policy: SplitTunnelPolicy) {
        // Sorting makes the stored JSON the same for the same set, whatever the set's iteration
        // order.
        SecurePrefs.open(context, PREFS)
            .edit()
            .putString(KEY_MODE, policy.mode.wireValue)
            .putString(KEY_PACKAGES, JSONArray(policy.packages.sorted()).toString())
            .apply()
    }

    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS).edit().clear().apply()
    }

    /**
     * Passing a policy lets a caller that already holds one skip a second preferences read; in the
     * selected modes the count is formatted even when it is zero.
     */
    fun summary(context: Context, policy: SplitTunnelPolicy = read(context)): String {
        val count = policy.packages.size
        return when (policy.mode) {
            SplitTunnelMode.ALL -> context.getString(R.string.split_tunnel_summary_all)
            SplitTunnelMode.ONLY_SELECTED ->
                context.getString(R.string.split_tunnel_summary_only_selected, count)
            SplitTunnelMode.EXCLUDE_SELECTED ->
                context.getString(R.string.split_tunnel_summary_exclude_selected, count)
        }
    }

    fun xrayBlockedApplications(
        context: Context,
        apps: List<TunnelAppInfo> = InstalledTunnelAppCatalog.loadAll(context),
        policy: SplitTunnelPolicy = read(context),
    ): ArrayList<String>? {
        // The app's own package is added to the returned list in every mode.
        val ownPackage = context.packageName
        // Saved packages that are not among apps are ignored, e.g. saved {b, x} with installed a,
        // b, c gives {b}.
        val validPackages = policy.packages.intersect(apps.map { it.packageName }.toSet())
        val blocked = when (policy.mode) {
            SplitTunnelMode.ALL -> listOf(ownPackage)
            // Inverts the selection: with installed a, b, c, own and valid {b}, the result is [a,
            // c, own]; converting to a set removes a duplicate own entry before sorting.
            SplitTunnelMode.ONLY_SELECTED -> {
                val allPackages = apps.map { it.packageName }
                (allPackages.filterNot(validPackages::contains) + ownPackage)
                    .toMutableSet()
                    .sorted()
            }
            // With valid {b} this gives [b, own].
            SplitTunnelMode.EXCLUDE_SELECTED -> (validPackages + ownPackage).sorted()
        }
        return if (blocked.isEmpty()) null else ArrayList(blocked)
    }

    @Throws(IOException::class)
    fun awgConfig(
        configText: String,
        context: Context,
        policy: SplitTunnelPolicy = read(context),
    ): String {
        val ownPackage = context.packageName
        val installedPackages = InstalledTunnelAppCatalog.loadAll(context)
            .map { it.packageName }
            .toSet()
        // Sorting keeps the generated rule line in a fixed order.
        val validPackages = policy.packages.intersect(installedPackages).sorted()
        // Old rule lines are removed first so the config never carries two rules or a rule left
        // from a previous mode, for example after switching to ALL.
        var result = stripExistingRules(configText)
        val rule = when (policy.mode) {
            SplitTunnelMode.ALL -> null
            SplitTunnelMode.ONLY_SELECTED -> {
                "IncludedApplications" to (validPackages + ownPackage).distinct()
            }
            SplitTunnelMode.EXCLUDE_SELECTED -> {
                // An empty exclusion list writes no rule line at all.
                if (validPackages.isEmpty()) null else "ExcludedApplications" to validPackages
            }
        }
        if (rule != null) {
            result = injectRule(result, rule.first, rule.second)
        }
        return result
    }

    private fun readPackages(raw: String?): Set<String> {
        // Null, blank or unparsable JSON all yield an empty set; entries are trimmed, blank ones
        // dropped, and duplicates collapse in the set.
        if (raw.isNullOrBlank()) return emptySet()
        return runCatching {
            val array = JSONArray(raw)
            buildSet {
                for (index in 0 until array.length()) {
                    val packageName = array.optString(index).trim()
                    if (packageName.isNotBlank()) add(packageName)
                }
            }
        }.getOrDefault(emptySet())
    }

    private fun stripExistingRules(configText: String): String =
        configText.lineSequence()
            .filterNot { line ->
                val trimmed = line.trimStart()
                // Matching is case-insensitive and ignores leading whitespace, so indented or
                // lowercase keys are removed too; the output is rejoined with \n line endings.
                trimmed.startsWith("IncludedApplications =", ignoreCase = true) ||
                    trimmed.startsWith("ExcludedApplications =", ignoreCase = true)
            }
            .joinToString("\n")

    // Appends the rule as the last line of the [Interface] section.
    private fun injectRule(
        configText: String,
        key: String,
        packages: List<String>,
    ): String {
        val rule = "$key = ${packages.joinToString(",")}"
        val lines = ArrayList<String>()
        var insideInterface = false
        var inserted = false

        for (line in configText.lines()) {
            val trimmed = line.trim()
            if (trimmed.equals("[Interface]", ignoreCase = true)) {
                lines.add(line)
                insideInterface = true
                continue
            }

            // The first section header after [Interface] triggers insertion just before it; the
            // inserted flag keeps a later [Interface] block from getting a second copy.
            if (insideInterface && trimmed.startsWith("[") && trimmed.endsWith("]")) {
                if (!inserted) {
                    lines.add(rule)
                    inserted = true
                }
                insideInterface = false
            }
            lines.add(line)
        }

        // When [Interface] is the last section, the rule goes at the end of the text; with no
        // [Interface] header, the text comes back without a rule.
        if (insideInterface && !inserted) lines.add(rule)
        return lines.joinToString("\n")
    }
}
