package ru.minovel.vpn

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.RuntimeLogJournal
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/**
 * The public VPN jobs on the VPN tab, run as a user runs them: MainActivity with the demo profile of the backend
 * stand-in (node 1 reachable, node 2 unreachable, both on loopback) and the Xray stand-in.
 */
@RunWith(ProviderInstallingTestRunner::class)
class PublicVpnJobsTest {
    /**
     * The sandbox application, used to stop the engine, grant permissions and install fake apps.
     */
    private val app = RuntimeEnvironment.getApplication()

    // The engine keeps its state in statics, which outlive a test in Robolectric's sandbox.
    @After
    fun stopEngine() {
        V2rayController.stopV2ray(app)
    }

    @Test
    fun connectWithConsentShowsTheNodeAndItsLatencyAndStopShowsStopped() = withDemo { activity ->
        click(activity, R.id.connectActionButton)
        // The consent request is the next activity started for result after the click; answering
        // RESULT_OK lets the tunnel start.
        giveConsent(activity, Activity.RESULT_OK)
        awaitMain { text(activity, R.id.connectionStateText) == activity.getString(R.string.public_vpn_status_connected) }
        // The latency stored in PublicVpnStateStore must be positive and must appear formatted in
        // the detail text, which ties the shown line to the stored probe.
        val latency = PublicVpnStateStore.read(activity).latencyMs!!
        assertTrue(latency > 0)
        assertEquals(activity.getString(R.string.public_access_auto_probe_ok, latency), text(activity, R.id.connectionDetailText))
        // Amsterdam 1 is node 1 of the demo profile, the reachable one.
        assertEquals(activity.getString(R.string.public_vpn_status_connected_node, "Amsterdam 1"), text(activity, R.id.statusText))
        assertEquals("Amsterdam 1", text(activity, R.id.publicNodeValue))
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState())

        // The secondary button stops the tunnel: it is then hidden, the main button reads connect
        // again, and the engine reports DISCONNECTED.
        click(activity, R.id.secondaryActionButton)
        awaitMain { text(activity, R.id.statusText) == activity.getString(R.string.public_vpn_status_stopped) }
        awaitMain { text(activity, R.id.connectionStateText) == activity.getString(R.string.main_public_state) }
        assertEquals(activity.getString(R.string.public_vpn_status_stopped), text(activity, R.id.statusText))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.secondaryActionButton)!!.visibility)
        assertEquals(activity.getString(R.string.connect_action_connect), text(activity, R.id.connectActionButton))
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
    }

    @Test
    fun refusedConsentAndANodeWithoutConfigShowTheirStatus() {
        // A private copy of the demo data lets this test blank one node's direct config; the
        // finally block deletes the copy.
        val data = Files.createTempDirectory("demo").toFile()
        File("stubs/backend/demo").copyRecursively(data)
        val demo = File(data, "demo.json")
        // The regex matches a direct_config_json entry on a single line that mentions DEAD_PORT
        // and empties its value, leaving that node with no direct config.
        demo.writeText(demo.readText().replace(Regex("\"direct_config_json\": \"[^\n]*DEAD_PORT[^\n]*\""), "\"direct_config_json\": \"\""))
        try {
            withDemo(data) { activity ->
                click(activity, R.id.connectActionButton)
                giveConsent(activity, Activity.RESULT_CANCELED)
                // With consent cancelled, the status shows the permission-denied text.
                assertEquals(activity.getString(R.string.public_vpn_status_permission_denied), text(activity, R.id.statusText))

                // Tapping the second card (Frankfurt 2, now without config) shows the
                // missing-config status. No consent request is started and the runtime log stays
                // empty, so no connect was attempted.
                cards(activity).getChildAt(1).performClick()
                awaitMain { true }
                assertEquals(activity.getString(R.string.public_vpn_status_missing_config_node, "Frankfurt 2"), text(activity, R.id.statusText))
                assertNull(shadowOf(activity).nextStartedActivityForResult)
                assertEquals("", RuntimeLogJournal.readTail(activity, 1000).orEmpty())
            }
        } finally {
            data.deleteRecursively()
        }
    }

    @Test
    fun nodeCardsShowTheirHealthAndATapPinsTheNodeAndConnectsOrReconnects() = withDemo { activity ->
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Card 0 ends with a number and the millisecond unit, and card 1 shows the unreachable
        // text, matching node 1 reachable and node 2 unreachable.
        assertTrue(cardStatus(activity, 0).matches(Regex(".* \\d+ мс")))
        assertEquals(activity.getString(R.string.public_node_status_unreachable), cardStatus(activity, 1))

        // Node 2 takes the tunnel, but its probe fails: the manual-probe status and a VPN alert.
        cards(activity).getChildAt(1).performClick()
        giveConsent(activity, Activity.RESULT_OK)
        val probeFailed = activity.getString(R.string.public_vpn_probe_failed_manual, "Frankfurt 2 • " +
            activity.getString(R.string.public_access_mode_direct))
        awaitMain { text(activity, R.id.statusText) == probeFailed }
        // The tap pins node 2 both in PublicAccessManager's pinned plan and in the stored VPN
        // state.
        assertEquals(2, PublicAccessManager.currentPinnedPlan(activity, payload(activity))!!.node.nodeId)
        assertEquals(2, PublicVpnStateStore.read(activity).nodeId)
        // single requires exactly one notification with the VPN alert title; zero or several would
        // throw.
        val alert = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence("android.title") == activity.getString(R.string.notification_vpn_alert_title) }
        assertEquals(probeFailed, alert.extras.getCharSequence("android.text").toString())

        // Node 1 while the tunnel runs: the tunnel is restarted on it, without asking consent again.
        cards(activity).getChildAt(0).performClick()
        // The active card status is followed by a bullet separator, so startsWith checks the
        // active text plus the detail that comes after it.
        awaitMain { cardStatus(activity, 0).startsWith(activity.getString(R.string.public_node_status_active) + " •") }
        awaitMain { text(activity, R.id.connectionStateText) == activity.getString(R.string.public_vpn_status_connected) }
        // No new consent request appears because the tunnel was already running.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(1, PublicAccessManager.currentPinnedPlan(activity, payload(activity))!!.node.nodeId)
        assertEquals(1, PublicVpnStateStore.read(activity).nodeId)
        // Two CONNECTED lines in the log tail, one for node 2 and one for node 1, show the tunnel
        // was started twice.
        assertEquals(2, RuntimeLogJournal.readTail(activity, 4000)!!.lines().count { it.endsWith("] CONNECTED") })
    }

    @Test
    fun splitTunnelPickerSavesThePolicyAndRestartsTheRunningTunnel() {
        // Two launcher apps and one system app: the picker must list the user apps by label
        // regardless of case (alpha before Zeta) and add the system app only when system apps are
        // shown.
        installFakeApp(app, "org.example.zeta", "Zeta Browser", launcher = true)
        installFakeApp(app, "org.example.alpha", "alpha chat", launcher = true)
        installFakeApp(app, "com.android.sysui", "System UI", flags = ApplicationInfo.FLAG_SYSTEM)
        // With a null prepare result, connect starts without a consent activity.
        ShadowVpnService.setPrepareResult(null) // consent given before
        withDemo { activity ->
            click(activity, R.id.connectActionButton)
            awaitMain { text(activity, R.id.connectionStateText) == activity.getString(R.string.public_vpn_status_connected) }
            activity.findViewById<TabLayout>(R.id.mainTabs)!!.getTabAt(MainScreenTab.SETTINGS.index)!!.select()

            click(activity, R.id.manageSplitTunnelButton)
            val modes = ShadowDialog.getLatestDialog() as AlertDialog
            // Item 2 of the mode dialog is exclude-selected; choosing it replaces the mode dialog
            // with the app picker.
            assertEquals(activity.getString(R.string.split_tunnel_mode_exclude_selected), modes.listView.adapter.getItem(2))
            shadowOf(modes.listView).performItemClick(2)
            awaitMain { ShadowDialog.getLatestDialog() !== modes }
            val picker = ShadowDialog.getLatestDialog() as AlertDialog
            val list = picker.findViewById<ListView>(R.id.splitTunnelAppsList)!!
            // Each row's text has the package name after a line break, so rows() reduces the list
            // to package names.
            fun rows() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString().substringAfter("\n") }
            assertEquals(listOf("org.example.alpha", "org.example.zeta"), rows())
            picker.findViewById<MaterialSwitch>(R.id.showSystemAppsSwitch)!!.isChecked = true
            assertEquals(listOf("org.example.alpha", "org.example.zeta", "com.android.sysui"), rows())
            // The search ZETA keeps only the zeta app, so matching ignores case.
            picker.findViewById<TextView>(R.id.splitTunnelSearchInput)!!.text = "ZETA"
            assertEquals(listOf("org.example.zeta"), rows())
            shadowOf(list).performItemClick(0)
            assertEquals(activity.getString(R.string.split_tunnel_selected_count, 1), text(picker, R.id.splitTunnelPickerSummary))
            // Confirming while connected saves the policy and restarts the tunnel; a second
            // CONNECTED log line marks the restart.
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

            awaitMain { RuntimeLogJournal.readTail(activity, 4000)!!.lines().count { it.endsWith("] CONNECTED") } == 2 }
            awaitMain { text(activity, R.id.connectionStateText) == activity.getString(R.string.public_vpn_status_connected) }
            assertEquals(SplitTunnelPolicy(SplitTunnelMode.EXCLUDE_SELECTED, setOf("org.example.zeta")), SplitTunnelPolicyStore.read(activity))
            assertEquals(activity.getString(R.string.split_tunnel_summary_exclude_selected, 1), text(activity, R.id.splitTunnelSummaryText))

            // Stopped, the choice is only saved.
            click(activity, R.id.secondaryActionButton)
            awaitMain { V2rayController.getConnectionState() == CONNECTION_STATES.DISCONNECTED && text(activity, R.id.statusText) == activity.getString(R.string.public_vpn_status_stopped) }
            click(activity, R.id.manageSplitTunnelButton)
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
            awaitMain { true }
            assertEquals(activity.getString(R.string.split_tunnel_saved), text(activity, R.id.statusText))
            assertEquals(activity.getString(R.string.split_tunnel_summary_all), text(activity, R.id.splitTunnelSummaryText))
            assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
        }
    }

    /** Opens the demo profile by its start link, as a tapped link does, and waits for both node cards' health. */
    private fun withDemo(data: File = File("stubs/backend/demo"), body: (MainActivity) -> Unit) {
        // By default the shared demo stubs are used; a test passes its own copy when it needs to
        // change nodes.
        BackendStandInProcess(data).use { backend ->
            val link = Intent(Intent.ACTION_VIEW, Uri.parse(backend.baseUrl + "/app/start/demo"))
            Robolectric.buildActivity(MainActivity::class.java, link).setup().use { controller: ActivityController<MainActivity> ->
                val activity = controller.get()
                val measuring = activity.getString(R.string.public_node_status_measuring)
                // Both cards must exist and neither may still show the measuring text, so every
                // body starts after the health probes have finished.
                awaitMain { cards(activity).childCount == 2 && (0..1).none { cardStatus(activity, it) == measuring } }
                activity.findViewById<TabLayout>(R.id.mainTabs)!!.getTabAt(MainScreenTab.VPN.index)!!.select()
                body(activity)
            }
        }
    }

    /**
     * Answers the pending activity-for-result request, the VPN consent screen here, with the given
     * result; the !! throws if no request was started.
     */
    private fun giveConsent(activity: MainActivity, result: Int) {
        val request = shadowOf(activity).nextStartedActivityForResult!!
        shadowOf(activity).receiveResult(request.intent, result, null)
    }

    /**
     * Parses the active workspace's raw JSON again, so pinned plans resolve against the same
     * profile the activity is showing.
     */
    private fun payload(activity: MainActivity) =
        BootstrapParser.parse(WorkspaceStore.activeWorkspace(activity)!!.rawJson)

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        // Each click is followed by an awaitMain whose condition is always true.
        awaitMain { true }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun text(dialog: AlertDialog, id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()

    private fun cards(activity: MainActivity) = activity.findViewById<ViewGroup>(R.id.publicNodesContainer)!!

    /**
     * Reads the status line of the card at the given index in the nodes container.
     */
    private fun cardStatus(activity: MainActivity, index: Int) =
        cards(activity).getChildAt(index).findViewById<TextView>(R.id.nodeStatusText)!!.text.toString()
}
