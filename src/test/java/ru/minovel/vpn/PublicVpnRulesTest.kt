/*
 * Checks the rules under the public VPN screens without any activity: which plan
 * PublicAccessManager picks from a parsed profile, how a split-tunnel policy turns into the Xray
 * blocked list and the Amnezia config rule, and how InstalledTunnelAppCatalog orders installed
 * apps. node and payload build bootstrap JSON in memory and pass it through BootstrapParser, so
 * each test controls node states, routes and the default node. short() reduces a plan to node id,
 * mode and config for compact comparison. installFakeApp registers packages with Robolectric's
 * PackageManager and is also used by PublicVpnJobsTest.
 */
package ru.minovel.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules beneath the public VPN jobs: plan choice, split-tunnel rules, the installed-app list. */
@RunWith(ProviderInstallingTestRunner::class)
class PublicVpnRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * direct adds a direct config and, when uri is set, its share link; relay adds a relay config
     * and relay link. Setting uri to false leaves a direct config with no link.
     */
    private fun node(id: Int, state: String, direct: Boolean = true, relay: Boolean = false, uri: Boolean = true) =
        JSONObject().put("node_id", id).put("label", "n$id").put("lifecycle_state", state).apply {
            if (direct) put("direct_config_json", "{\"direct\":$id}").apply { if (uri) put("uri", "vless://d$id") }
            if (relay) put("relay_config_json", "{\"relay\":$id}").put("relay_uri", "vless://r$id")
        }

    /**
     * A null default is written as 0, and the cases that pass null expect the best-scoring node,
     * so 0 picks no default.
     */
    private fun payload(defaultNode: Int?, vararg nodes: JSONObject) = BootstrapParser.parse(
        JSONObject().put("client", JSONObject().put("id", 1).put("name", "c"))
            .put("default_public_node_id", defaultNode ?: 0)
            .put("profiles", JSONObject().put("public", JSONObject().put("nodes", JSONArray(nodes.toList())))
                .put("corp", JSONObject()))
            .toString()
    )

    /**
     * A null plan maps to null, so a missing plan compares equal to null.
     */
    private fun PublicAccessPlan?.short() = this?.let { "${it.node.nodeId}/${it.mode}/${it.configJson}" }

    @Test
    fun automaticPlanTakesTheDefaultNodeThenTheBestScoreAndSkipsNodesWithoutALink() {
        val nodes = arrayOf(
            node(1, "degraded"), node(2, "ready", relay = true), node(3, "down", relay = true),
            node(4, "ready", uri = false),
        )
        // With default 1, node 1 is chosen even though it is degraded while node 2 is ready.
        assertEquals("1/DIRECT/{\"direct\":1}", PublicAccessManager.currentPlan(context, payload(1, *nodes)).short())
        // Without a default, node 2 is chosen over node 1 (degraded), node 3 (down) and node 4 (no
        // link).
        assertEquals("2/DIRECT/{\"direct\":2}", PublicAccessManager.currentPlan(context, payload(null, *nodes)).short())
        // A default node without a share link yields no plan; the next by score takes its place.
        assertEquals("2/DIRECT/{\"direct\":2}", PublicAccessManager.currentPlan(context, payload(4, *nodes)).short())
        // STABLE favours relay routes: the relay of the best node.
        assertEquals(
            "2/RELAY/{\"relay\":2}",
            PublicAccessManager.currentPlan(context, payload(null, *nodes), PublicDpiProfile.STABLE).short()
        )
        // A profile with no nodes gives no plan.
        assertEquals(null, PublicAccessManager.currentPlan(context, payload(null)))
    }

    @Test
    fun pinnedNodeLeadsTheConnectPlanAndTheActivePlanLeadsTheShownOne() {
        val data = payload(1, node(1, "ready"), node(2, "ready", relay = true), node(3, "ready", direct = false, relay = true))
        // Destructures the parsed nodes in input order.
        val (n1, n2, n3) = data.publicProfile.nodes
        PublicAccessManager.setPreferredNode(context, n1)
        PublicAccessManager.setPreferredMode(context, PublicRouteMode.RELAY)
        // Node 1 has no relay: the pinned RELAY mode falls back to its direct route.
        assertEquals("1/DIRECT/{\"direct\":1}", PublicAccessManager.resolvedConnectPlan(context, data).short())
        // Selecting an active plan changes what currentPlan shows but not the connect plan, which
        // still follows the pinned node 1.
        PublicAccessManager.selectPlan(context, PublicAccessManager.explicitPlanForNode(context, data, n2, PublicRouteMode.RELAY)!!)
        assertEquals("2/RELAY/{\"relay\":2}", PublicAccessManager.currentPlan(context, data).short())
        assertEquals("1/DIRECT/{\"direct\":1}", PublicAccessManager.resolvedConnectPlan(context, data).short())
        // A relay-only node pinned by a tap gets its relay route.
        PublicAccessManager.setPreferredNode(context, n3)
        // manualPreferredMode of a relay-only node gives RELAY; once the active plan is cleared,
        // the shown and connect plans both use it.
        PublicAccessManager.setPreferredMode(context, PublicAccessManager.manualPreferredMode(n3))
        PublicAccessManager.clearActivePlan(context)
        assertEquals("3/RELAY/{\"relay\":3}", PublicAccessManager.currentPlan(context, data).short())
        assertEquals("3/RELAY/{\"relay\":3}", PublicAccessManager.resolvedConnectPlan(context, data).short())
    }

    @Test
    fun toggleSwitchesTheRouteOfTheShownPlan() {
        // Node 2 is the default and has both routes; its automatic plan is DIRECT, so toggling
        // gives RELAY.
        val data = payload(2, node(1, "ready"), node(2, "ready", relay = true))
        // Nothing pinned: the automatic plan's route switches.
        assertEquals("2/RELAY/{\"relay\":2}", PublicAccessManager.toggleMode(context, data).short())
        // An active plan shown: its route switches, and a connect takes the new route.
        PublicAccessManager.selectPlan(context, PublicAccessManager.explicitPlanForNode(context, data, data.publicProfile.nodes[1], PublicRouteMode.DIRECT)!!)
        assertEquals("2/DIRECT/{\"direct\":2}", PublicAccessManager.currentPlan(context, data).short())
        assertEquals("2/RELAY/{\"relay\":2}", PublicAccessManager.toggleMode(context, data).short())
        assertEquals("2/RELAY/{\"relay\":2}", PublicAccessManager.resolvedConnectPlan(context, data).short())
    }

    @Test
    fun splitTunnelPolicyBecomesTheXrayBlockedListAndTheAmneziaRule() {
        // The app's own package ends every blocked list, in all three modes.
        val own = context.packageName
        // The policy selects b and x; x is not among the listed apps, so ONLY_SELECTED blocks a
        // and c, EXCLUDE_SELECTED blocks b, and x never appears.
        val apps = listOf("a", "b", "c").map { TunnelAppInfo(it, it, true, false) }
        fun blocked(mode: SplitTunnelMode) =
            SplitTunnelPolicyStore.xrayBlockedApplications(context, apps, SplitTunnelPolicy(mode, setOf("b", "x")))
        assertEquals(listOf(own), blocked(SplitTunnelMode.ALL))
        assertEquals(listOf("a", "c", own), blocked(SplitTunnelMode.ONLY_SELECTED))
        assertEquals(listOf("b", own), blocked(SplitTunnelMode.EXCLUDE_SELECTED))

        // Only b is installed, so x is dropped from the Amnezia rules as well.
        installFakeApp(context, "b", "B")
        val config = "[Interface]\nPrivateKey = k\nExcludedApplications = old.app\n\n[Peer]\nPublicKey = p"
        fun awg(mode: SplitTunnelMode, packages: Set<String>) =
            SplitTunnelPolicyStore.awgConfig(config, context, SplitTunnelPolicy(mode, packages))
        // ONLY_SELECTED removes the old ExcludedApplications line and inserts IncludedApplications
        // with b and the own package just before [Peer], keeping the blank line.
        assertEquals(
            "[Interface]\nPrivateKey = k\n\nIncludedApplications = b,$own\n[Peer]\nPublicKey = p",
            awg(SplitTunnelMode.ONLY_SELECTED, setOf("b", "x"))
        )
        // EXCLUDE_SELECTED writes only b, without the own package.
        assertEquals(
            "[Interface]\nPrivateKey = k\n\nExcludedApplications = b\n[Peer]\nPublicKey = p",
            awg(SplitTunnelMode.EXCLUDE_SELECTED, setOf("b"))
        )
        // ALL, or an exclude list with no installed package, removes the old line and adds
        // nothing.
        val bare = "[Interface]\nPrivateKey = k\n\n[Peer]\nPublicKey = p"
        assertEquals(bare, awg(SplitTunnelMode.ALL, setOf("b")))
        assertEquals(bare, awg(SplitTunnelMode.EXCLUDE_SELECTED, setOf("x")))
    }

    @Test
    fun installedAppsListUserAppsFirstLauncherFirstThenByLabel() {
        // Expected order: user and updated system apps first, launcher apps before others, each by
        // label regardless of case (alpha, Maps, Zeta, then Worker); plain system apps come last,
        // launcher first. load() keeps only the launcher apps.
        installFakeApp(context, "org.zeta", "Zeta", launcher = true)
        installFakeApp(context, "org.alpha", "alpha", launcher = true)
        installFakeApp(context, "org.worker", "Worker")
        installFakeApp(context, "android.sys", "Aardvark system", flags = ApplicationInfo.FLAG_SYSTEM)
        installFakeApp(context, "android.syslauncher", "Settings", flags = ApplicationInfo.FLAG_SYSTEM, launcher = true)
        installFakeApp(context, "android.updated", "Maps", flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, launcher = true)
        assertEquals(
            listOf("org.alpha", "android.updated", "org.zeta", "org.worker", "android.syslauncher", "android.sys"),
            InstalledTunnelAppCatalog.loadAll(context).map { it.packageName }
        )
        assertEquals(
            listOf("org.alpha", "android.updated", "org.zeta", "android.syslauncher"),
            InstalledTunnelAppCatalog.load(context).map { it.packageName }
        )
    }
}

/** Adds an app to Robolectric's PackageManager, with a launcher activity if asked. */
internal fun installFakeApp(context: Context, pkg: String, label: String, flags: Int = 0, launcher: Boolean = false) {
    // The label is set through nonLocalizedLabel, so no resources are needed.
    val packageManager = shadowOf(context.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
    })
    if (launcher) {
        // A launcher app gets a MAIN/LAUNCHER filter on an activity named after the package, which
        // launcher queries match.
        val component = ComponentName(pkg, "$pkg.Main")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }
}
