package ru.minovel.vpn

import android.view.LayoutInflater
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import java.util.LinkedHashMap
import ru.minovel.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private var currentNativeVpnState = NativeVpnState(
        running = false,
        message = null,
    )
    private var privateRuntimeSnapshot: NativeVpnRuntimeSnapshot? = null

    private var currentPublicVpnState = PublicVpnState()
    private var publicRuntimeSnapshot: PublicVpnRuntimeSnapshot? = null

    private val publicNodeHealth = LinkedHashMap<Int, PublicNodeHealth>()
    private var publicNodeProbeInFlight = false

    private fun refreshPublicConnection(
        plan: PublicAccessPlan?,
        persistedState: PublicVpnState,
        privateActive: Boolean,
    ) {
        val runtime = publicRuntimeSnapshot
        // Running if either the live snapshot or the persisted state says so. Ready additionally
        // needs a working data plane.
        val running = runtime?.running == true || persistedState.running
        val ready = running && persistedState.dataplaneOk
        binding.connectionStateText.text = when {
            plan == null -> getString(R.string.public_access_not_selected)
            ready -> getString(R.string.public_vpn_status_connected)
            running -> getString(R.string.public_vpn_status_connecting)
            else -> getString(R.string.main_public_state)
        }
        binding.connectionDetailText.text = when {
            plan == null -> getString(R.string.main_public_detail_empty)
            ready && persistedState.latencyMs != null -> getString(
                R.string.public_access_auto_probe_ok,
                persistedState.latencyMs,
            )
            ready -> getString(R.string.public_access_auto_connected)
            running -> getString(R.string.public_access_auto_connecting)
            // A stored message is shown only while the public tunnel is idle, after the running
            // and connected states.
            !persistedState.message.isNullOrBlank() -> persistedState.message.orEmpty()
            privateActive -> getString(R.string.public_vpn_switch_hint)
            else -> getString(R.string.public_nodes_hint)
        }
        binding.connectActionButton.text = if (runtime?.running == true || persistedState.running) {
            getString(R.string.connect_action_reconnect_public)
        } else {
            getString(R.string.connect_action_connect)
        }
        binding.connectActionButton.isEnabled = plan != null
        // Stop stays reachable while the private tunnel is active, even if the public one is idle.
        binding.secondaryActionButton.visibility =
            if (runtime?.running == true || persistedState.running || privateActive) android.view.View.VISIBLE else android.view.View.GONE
        binding.secondaryActionButton.text = getString(R.string.connect_action_stop)
        binding.secondaryActionButton.isEnabled = runtime?.running == true || persistedState.running || privateActive

        // Probe the selected node even when another tunnel is currently the primary VPN.
        triggerPublicProbeIfNeeded(
            plan = plan,
            runtime = runtime ?: fallbackPublicRuntime(persistedState, plan),
            state = persistedState,
        )
    }

    private fun refreshPrivateConnection() {
        val node = selectedCorpNodeWithConfig()
        val state = currentNativeVpnState
        val runtime = privateRuntimeSnapshot
        val publicActive = isPublicVpnActive()
        binding.connectionStateText.text = when {
            node == null -> getString(R.string.native_vpn_status_missing_config)
            // The live backend or Android VPN status wins over the stored state. The runtime's
            // node label is preferred over the selected node's label.
            runtime?.backendRunning == true || runtime?.androidVpnActive == true ->
                EmbeddedAmneziaManager.describeStatus(this, runtime, runtime.activeNodeLabel ?: node.label)
            // The state says running but neither the backend nor the system VPN is active.
            state.running -> getString(R.string.native_vpn_status_system_inactive)
            else -> state.message ?: getString(R.string.native_vpn_status_idle)
        }
        binding.connectionDetailText.text = when {
            node == null -> getString(R.string.main_private_detail_empty)
            else -> buildString {
                append(node.label)
                node.endpoint?.host?.let { host ->
                    append(" • ")
                    append(host)
                    node.endpoint?.port?.let { port -> append(":").append(port) }
                }
                node.dnsVip?.let { dns ->
                    append("\n")
                    append(getString(R.string.label_dns))
                    append(": ")
                    append(dns)
                }
                if (node.allowedIps.isNotEmpty()) {
                    append("\n")
                    append(getString(R.string.label_routes))
                    append(": ")
                    append(node.allowedIps.joinToString())
                }
                // The switch hint appears only when the public tunnel is active and the private
                // one is inactive by every signal.
                if (
                    publicActive &&
                    runtime?.backendRunning != true &&
                    runtime?.androidVpnActive != true &&
                    !state.running
                ) {
                    append("\n")
                    append(getString(R.string.private_vpn_switch_hint))
                }
            }
        }
        binding.connectActionButton.text = if (node != null) {
            getString(R.string.native_vpn_start_awg_node, node.label)
        } else {
            getString(R.string.native_vpn_start_awg)
        }
        binding.connectActionButton.isEnabled = node != null
        // Always shown here, but enabled only when some signal reports the private tunnel as
        // running.
        binding.secondaryActionButton.visibility = android.view.View.VISIBLE
        binding.secondaryActionButton.text = getString(R.string.connect_action_stop)
        binding.secondaryActionButton.isEnabled =
            runtime?.backendRunning == true || runtime?.androidVpnActive == true || state.running
    }

    private fun refreshPublicCard(payload: BootstrapPayload, plan: PublicAccessPlan?) {
        val runtime = publicRuntimeSnapshot
        val connected = runtime?.running == true || currentPublicVpnState.running
        // The connected node's label is used only while connected and non-blank. Otherwise the
        // planned node's label is shown, then a placeholder.
        binding.publicNodeValue.text = currentPublicVpnState.nodeLabel
            ?.takeIf { it.isNotBlank() && connected }
            ?: plan?.node?.label
            ?: getString(R.string.public_access_not_selected)
        binding.publicRouteValue.text = when {
            // No plan and no nodes at all gives the empty-profile text. No plan with some nodes
            // gives public_access_empty.
            plan == null && payload.publicProfile.nodes.isEmpty() -> getString(R.string.main_public_detail_empty)
            connected && currentPublicVpnState.dataplaneOk && currentPublicVpnState.latencyMs != null ->
                getString(R.string.public_access_auto_probe_ok, currentPublicVpnState.latencyMs ?: 0L)
            connected ->
                currentPublicVpnState.message ?: getString(R.string.public_access_auto_connecting)
            plan != null -> getString(R.string.public_nodes_hint)
            else -> getString(R.string.public_access_empty)
        }
        binding.choosePublicNodeButton.visibility = android.view.View.GONE
        binding.togglePublicRouteButton.visibility = android.view.View.GONE
        binding.choosePublicProfileButton.visibility = android.view.View.GONE
        renderPublicNodeList(payload, plan)
        refreshPublicNodeHealthAsync(payload)
    }

    private fun renderPublicNodeList(
        payload: BootstrapPayload,
        currentPlan: PublicAccessPlan?,
    ) {
        val nodes = payload.publicProfile.nodes
        binding.publicNodesTitleText.visibility = if (nodes.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        // The list is rebuilt from scratch on each refresh, so old cards never pile up.
        binding.publicNodesContainer.removeAllViews()
        // Set only while the public VPN is active. If the persisted state has no node id, the
        // planned node is treated as the running one.
        val runtimeNodeId = if (isPublicVpnActive()) currentPublicVpnState.nodeId ?: currentPlan?.node?.nodeId else null
        val preferredNodeId = currentPlan?.node?.nodeId

        val inflater = LayoutInflater.from(this)
        nodes.forEach { node ->
            val itemView = inflater.inflate(
                R.layout.item_public_node_status,
                binding.publicNodesContainer,
                false,
            )
            // Zero width with column weight 1 makes every card take an equal share of the grid
            // row.
            itemView.layoutParams = GridLayout.LayoutParams().apply {
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                // These margins are raw pixels, not dp.
                setMargins(0, 0, 8, 8)
            }

            val card = itemView as MaterialCardView
            val label = itemView.findViewById<TextView>(R.id.nodeLabelText)
            val status = itemView.findViewById<TextView>(R.id.nodeStatusText)
            val healthState = publicNodeHealth[node.nodeId]
            val isRuntime = runtimeNodeId != null && runtimeNodeId == node.nodeId
            val isPreferred = preferredNodeId != null && preferredNodeId == node.nodeId

            label.text = compactPublicNodeLabel(node)
            // Branch order sets priority: active beats selected beats ready, so a node that is
            // both running and preferred shows as active. A latency figure is shown whenever one
            // is known.
            status.text = when {
                healthState == null -> getString(R.string.public_node_status_measuring)
                healthState.reachable && isRuntime && healthState.latencyMs != null -> getString(
                    R.string.public_node_status_active_ping,
                    healthState.latencyMs,
                )
                healthState.reachable && isPreferred && healthState.latencyMs != null -> getString(
                    R.string.public_node_status_selected_ping,
                    healthState.latencyMs,
                )
                healthState.reachable && healthState.latencyMs != null -> getString(
                    R.string.public_node_status_ready_ping,
                    healthState.latencyMs,
                )
                healthState.reachable && isRuntime -> getString(R.string.public_node_status_active)
                healthState.reachable && isPreferred -> getString(R.string.public_node_status_selected)
                healthState.reachable -> getString(R.string.public_node_status_ready)
                else -> getString(R.string.public_node_status_unreachable)
            }

            // The card of the running node is never selectable. While a probe is in flight, only
            // cards known to be unreachable are disabled; nodes with no health entry yet stay
            // enabled because null is not false.
            val enabled = !isRuntime && (!publicNodeProbeInFlight || healthState?.reachable != false)
            card.isEnabled = enabled
            card.isClickable = enabled
            card.isFocusable = enabled
            // Only nodes known to be unreachable are dimmed; nodes still being measured keep full
            // opacity.
            card.alpha = if (healthState?.reachable == false) 0.6f else 1f
            val defaultStroke = MaterialColors.getColor(card, com.google.android.material.R.attr.colorOutlineVariant)
            val activeStroke = MaterialColors.getColor(card, com.google.android.material.R.attr.colorPrimary)
            card.strokeWidth = if (isRuntime || isPreferred) {
                3
            } else {
                1
            }
            card.strokeColor = if (isRuntime || isPreferred) {
                activeStroke
            } else {
                defaultStroke
            }
            // setOnClickListener makes the card clickable again, so the listener re-checks
            // `enabled` to keep disabled cards inert.
            card.setOnClickListener {
                if (enabled) {
                    selectAndConnectPublicNode(node)
                }
            }
            binding.publicNodesContainer.addView(itemView)
        }
    }

}
