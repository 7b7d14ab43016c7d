package ru.minovel.vpn

import android.content.Intent
import android.net.VpnService
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import ru.minovel.vpn.databinding.ActivityMainBinding
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var executor: ExecutorService
    private lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>
    private var currentPayload: BootstrapPayload? = null
    private var pendingVpnPermissionMode: VpnConnectMode? = null
    private var currentSplitTunnelPolicy: SplitTunnelPolicy? = null

    private var publicNodeProbeInFlight = false
    private var publicNodeProbeAt = 0L
    private var publicProbeInFlight = false
    private val publicNodeHealth = linkedMapOf<Int, PublicNodeHealth>()
    private val publicConnectionGeneration = AtomicInteger(0)

    companion object

    // Selecting a public node reconnects the active public tunnel, otherwise starts it.
    private fun selectAndConnectPublicNode(node: PublicNode) {
        PublicAccessManager.setPreferredNode(this, node)
        PublicAccessManager.setPreferredMode(this, PublicAccessManager.manualPreferredMode(node))
        PublicAccessManager.clearActivePlan(this)
        showStatus(getString(R.string.public_node_switching, node.label), false)
        refreshAll()
        if (isPublicVpnActive()) {
            restartPublicOnSelectedNode()
        } else {
            requestPublicVpnStart()
        }
    }

    private fun restartPublicOnSelectedNode() {
        publicProbeInFlight = false
        // Advanced before the stop runs, so any value captured by earlier public connection work
        // no longer matches the current generation.
        publicConnectionGeneration.incrementAndGet()
        executor.execute {
            // Runs on the executor, off the UI thread. A failed stop is ignored so the restart on
            // the new node still goes ahead.
            runCatching { EmbeddedPublicXrayManager.stop(this) }
            runOnUiThread {
                refreshAll()
                // The public tunnel was active when this restart began, so VPN permission has
                // already been granted.
                startManagedPublicAccess(skipVpnPermissionCheck = true)
            }
        }
    }

    private fun refreshPublicNodeHealthAsync(payload: BootstrapPayload, force: Boolean = false) {
        if (payload.publicProfile.nodes.isEmpty()) return
        val now = System.currentTimeMillis()
        // Allows at most one probe run per 30 seconds, and none while one is running, unless
        // forced. For a run started at 10,000 ms, a call at 35,000 ms is skipped (25,000 < 30,000)
        // and a call at 40,000 ms proceeds.
        if (!force && (publicNodeProbeInFlight || now - publicNodeProbeAt < 30_000L)) return
        publicNodeProbeInFlight = true
        // Stamped when the run starts, so the 30-second window counts from the start, not the
        // finish.
        publicNodeProbeAt = now
        executor.execute {
            // Nodes are probed one after another, each taking up to 1.5 s. Results collect in a
            // local map, and the shared map is replaced only on the UI thread.
            val snapshot = linkedMapOf<Int, PublicNodeHealth>()
            payload.publicProfile.nodes.forEach { node ->
                val plan = PublicAccessManager.manualPlanForNode(this, payload, node)
                val latency = measurePublicNodeLatency(plan)
                // A null latency marks the node unreachable.
                snapshot[node.nodeId] = PublicNodeHealth(latency, latency != null, System.currentTimeMillis())
            }
            runOnUiThread {
                publicNodeHealth.clear()
                publicNodeHealth.putAll(snapshot)
                publicNodeProbeInFlight = false
                // Renders with the latest payload, which may differ from the one that was probed.
                currentPayload?.let { selectedPayload -> renderPublicNodeList(selectedPayload, currentPublicPlan()) }
            }
        }
    }

    private fun measurePublicNodeLatency(plan: PublicAccessPlan?): Int? {
        val endpoint = plan?.endpoint ?: return null
        val port = endpoint.port ?: return null
        val host = endpoint.host?.trim().orEmpty()
        if (host.isBlank()) return null
        return runCatching {
            val started = System.nanoTime()
            // Measures only TCP connect time, with a 1,500 ms timeout. A failure or timeout yields
            // null.
            Socket().use { socket -> socket.connect(InetSocketAddress(host, port), 1_500) }
            (((System.nanoTime() - started) / 1_000_000L).toInt()).coerceAtLeast(1)
        }.getOrNull()
    }

    private fun refreshPrivateCard(payload: BootstrapPayload) {
        val selectedNode = selectedCorpNodeWithConfig()
        binding.privateNodeValue.text = selectedNode?.label ?: getString(R.string.native_vpn_node_not_selected)
        binding.privateHintText.text = if (selectedNode != null) {
            getString(R.string.native_vpn_subtitle_node, selectedNode.label)
        } else {
            getString(R.string.native_vpn_subtitle_unavailable)
        }
        binding.privateRoutesText.text = if (selectedNode == null) {
            ""
        } else {
            buildString {
                selectedNode.dnsVip?.let { dns ->
                    append(getString(R.string.label_dns)); append(": "); append(dns)
                }
                if (selectedNode.allowedIps.isNotEmpty()) {
                    // The newline separates this line from the DNS line only when that line was
                    // written.
                    if (isNotBlank()) append("\n")
                    append(getString(R.string.label_routes)); append(": "); append(selectedNode.allowedIps.joinToString())
                }
            }
        }
        // Choosing a private node only makes sense when at least one corp node carries a non-blank
        // config.
        binding.choosePrivateNodeButton.isEnabled = payload.corpProfile.nodes.any { !it.configIni.isNullOrBlank() }
    }

    private fun refreshSplitTunnelSettings() {
        binding.splitTunnelSummaryText.text = SplitTunnelPolicyStore.summary(this, currentSplitTunnelPolicy)
        binding.manageSplitTunnelButton.isEnabled = true
    }

    private fun startCurrentMode() {
        requestPublicVpnStart()
    }

    private fun performSecondaryModeAction() {
        when {
            // The public tunnel is checked first. When neither tunnel is active, the public stop
            // runs anyway.
            isPublicVpnActive() -> stopManagedPublicAccess()
            isPrivateVpnActive() -> stopNativeVpn()
            else -> stopManagedPublicAccess()
        }
    }

    private fun requestNativeVpnStart() {
        if (selectedCorpNodeWithConfig() == null) {
            val text = getString(R.string.native_vpn_status_missing_config)
            showStatus(text, true)
            refreshAll()
            return
        }
        showStatus(getString(R.string.native_vpn_status_starting), false)
        // prepare returns null once the user has granted VPN consent. Otherwise the pending mode
        // records which tunnel to start after the consent result.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startNativeVpn()
        } else {
            pendingVpnPermissionMode = VpnConnectMode.PRIVATE
            vpnPermissionLauncher.launch(intent)
        }
    }

    private fun requestPublicVpnStart() {
        val plan = currentResolvedPublicPlan()
        if (plan == null) {
            showStatus(getString(R.string.public_access_not_selected), true)
            refreshAll()
            return
        }
        if (plan.configJson.isNullOrBlank()) {
            showStatus(getString(R.string.public_vpn_status_missing_config_node, plan.node.label), true)
            refreshAll()
            return
        }
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startManagedPublicAccess(skipVpnPermissionCheck = true)
        } else {
            pendingVpnPermissionMode = VpnConnectMode.PUBLIC
            vpnPermissionLauncher.launch(intent)
        }
    }

    private fun startNativeVpn() {
        val selectedNode = selectedCorpNodeWithConfig()
        if (selectedNode == null) {
            val text = getString(R.string.native_vpn_status_missing_config)
            showStatus(text, true)
            refreshAll()
            return
        }
        executor.execute {
            try {
                // Runs before the start, and its message takes precedence in the status line.
                val conflictMessage = stopOppositeVpnForStart(VpnConnectMode.PRIVATE)
                val state = EmbeddedAmneziaManager.start(this, selectedNode)
                runOnUiThread {
                    updateNativeState(state)
                    showStatus(conflictMessage ?: state.message ?: getString(R.string.native_vpn_status_running), false)
                    Toast.makeText(this, getString(R.string.toast_native_vpn_started), Toast.LENGTH_SHORT).show()
                    refreshAll()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    val detail = error.message?.trim().orEmpty()
                    // Long error details are cut to 220 characters.
                    val text = if (detail.isBlank()) getString(R.string.native_vpn_status_error) else getString(R.string.native_vpn_status_error_detail, detail.take(220))
                    val errorState = NativeVpnState(false, null, text, System.currentTimeMillis())
                    // Persisted so the error state outlives this screen.
                    NativeVpnStateStore.write(this, errorState)
                    updateNativeState(errorState)
                    showStatus(text, true)
                    MinoVelNotificationManager.showVpnAlert(
                        this,
                        getString(R.string.notification_vpn_alert_title),
                        text
                    )
                    refreshAll()
                }
            }
        }
    }

    private fun stopNativeVpn() {
        executor.execute {
            val state = EmbeddedAmneziaManager.stop(this)
            runOnUiThread {
                updateNativeState(state)
                showStatus(state.message ?: getString(R.string.native_vpn_status_stopped), false)
                Toast.makeText(this, getString(R.string.toast_native_vpn_stopped), Toast.LENGTH_SHORT).show()
                refreshAll()
            }
        }
    }

}
