package ru.minovel.vpn

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var currentPublicVpnState: PublicVpnState
    private lateinit var currentNativeVpnState: NativeVpnState
    private var currentPublicDpiProfile: PublicDpiProfile? = null
    private var currentPayload: BootstrapPayload? = null
    private var pendingWorkspaceAutoEnter: Boolean = false
    private var publicRuntimeSnapshot: PublicVpnRuntimeSnapshot? = null
    private var privateRuntimeSnapshot: NativeVpnRuntimeSnapshot? = null
    private var publicProbeInFlight: Boolean = false
    private val publicConnectionGeneration: AtomicInteger = AtomicInteger(0)

    companion object

    private fun startManagedPublicAccess(skipVpnPermissionCheck: Boolean) {
        val plan = currentResolvedPublicPlan() ?: return
        if (plan.configJson.isNullOrBlank()) {
            showStatus(
                getString(R.string.public_vpn_status_missing_config_node, plan.node.label),
                isError = true,
            )
            refreshAll()
            return
        }
        // Without the skip flag this only asks for the VPN start and returns. The tunnel is
        // started only when the method is called with skipVpnPermissionCheck set to true.
        if (!skipVpnPermissionCheck) {
            requestPublicVpnStart()
            return
        }
        // The active plan is cleared here and again on failure. It is set again only after a probe
        // confirms the dataplane.
        PublicAccessManager.clearActivePlan(this)
        showStatus(getString(R.string.public_vpn_status_starting), isError = false)
        // Each start or stop bumps this counter. Background work keeps the value it launched with
        // and drops its result if the counter has moved on.
        val connectGeneration = publicConnectionGeneration.incrementAndGet()
        // The executor has one thread, so start, stop and probe jobs run one at a time in the
        // order they were queued.
        executor.execute {
            try {
                val switchStatus = stopOppositeVpnForStart(VpnConnectMode.PUBLIC)
                val state = EmbeddedPublicXrayManager.start(this@MainActivity, plan)
                // The generation changed while start ran, so a stop or a switch to private came in
                // meanwhile. The instance just started is torn down and its state is dropped.
                if (connectGeneration != publicConnectionGeneration.get()) {
                    runCatching { EmbeddedPublicXrayManager.stop(this@MainActivity) }
                    return@execute
                }
                runOnUiThread {
                    // Checked again on the UI thread because the generation can change between
                    // posting this block and running it.
                    if (connectGeneration != publicConnectionGeneration.get()) {
                        return@runOnUiThread
                    }
                    updatePublicState(state)
                    showStatus(
                        switchStatus ?: state.message ?: getString(R.string.public_vpn_status_connecting_node, plan.node.label),
                        isError = false,
                    )
                    refreshAll()
                    refreshPublicStateAsync()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    PublicAccessManager.clearActivePlan(this@MainActivity)
                    val errorMessage = error.message
                        ?.trim()
                        .orEmpty()
                        .let { detail ->
                            if (detail.isBlank()) {
                                getString(R.string.public_vpn_status_error)
                            } else {
                                // Caps the error detail at 220 characters so the status line and
                                // notification stay short.
                                getString(R.string.public_vpn_status_error_detail, detail.take(220))
                            }
                        }
                    // A stopped state stamped with the current time. It is saved to the store and
                    // shown, so the UI and the store agree on the failure.
                    val failedState = PublicVpnState(
                        false,
                        null,
                        null,
                        null,
                        errorMessage,
                        null,
                        false,
                        0L,
                        System.currentTimeMillis(),
                    )
                    PublicVpnStateStore.write(this@MainActivity, failedState)
                    updatePublicState(failedState)
                    showStatus(errorMessage, isError = true)
                    MinoVelNotificationManager.showVpnAlert(
                        this@MainActivity,
                        getString(R.string.notification_vpn_alert_title),
                        errorMessage,
                    )
                    refreshAll()
                }
            }
        }
    }

    private fun stopManagedPublicAccess() {
        publicProbeInFlight = false
        publicConnectionGeneration.incrementAndGet()
        executor.execute {
            val state = EmbeddedPublicXrayManager.stop(this@MainActivity)
            runOnUiThread {
                updatePublicState(state)
                showStatus(state.message ?: getString(R.string.public_vpn_status_stopped), isError = false)
                Toast.makeText(this, getString(R.string.toast_public_vpn_stopped), Toast.LENGTH_SHORT).show()
                refreshAll()
            }
        }
    }

    private fun selectedCorpNodeWithConfig(): CorpNode? =
        VpnConnectionController.selectedCorpNode(this, currentPayload)

    private fun currentPublicPlan(): PublicAccessPlan? =
        VpnConnectionController.selectedPublicPlan(this, currentPayload, currentPublicDpiProfile)

    private fun currentResolvedPublicPlan(): PublicAccessPlan? =
        VpnConnectionController.resolvedPublicPlan(this, currentPayload, currentPublicDpiProfile)

    /**
     * Counts as active if any source reports it. A null snapshot just falls through to the
     * persisted state.
     */
    private fun isPrivateVpnActive(): Boolean =
        privateRuntimeSnapshot?.backendRunning == true ||
            privateRuntimeSnapshot?.androidVpnActive == true ||
            currentNativeVpnState.running

    private fun isPublicVpnActive(): Boolean =
        publicRuntimeSnapshot?.running == true || currentPublicVpnState.running

    private fun stopOppositeVpnForStart(targetMode: VpnConnectMode): String? =
        when (targetMode) {
            VpnConnectMode.PUBLIC -> {
                if (!isPrivateVpnActive()) {
                    null
                } else {
                    // Errors from the stop are swallowed, so the public start goes ahead even if
                    // the private tunnel fails to stop.
                    runCatching { EmbeddedAmneziaManager.stop(this) }
                        .onSuccess { updateNativeState(it) }
                    getString(R.string.status_switching_to_public)
                }
            }
            VpnConnectMode.PRIVATE -> {
                if (!isPublicVpnActive()) {
                    null
                } else {
                    // Bumping the generation cancels any public start or probe still in flight.
                    // Its results are discarded when it finishes.
                    publicProbeInFlight = false
                    publicConnectionGeneration.incrementAndGet()
                    runCatching { EmbeddedPublicXrayManager.stop(this) }
                        .onSuccess { updatePublicState(it) }
                    getString(R.string.status_switching_to_private)
                }
            }
        }

    private fun triggerPublicProbeIfNeeded(
        plan: PublicAccessPlan? = currentPublicPlan(),
        runtime: PublicVpnRuntimeSnapshot,
        state: PublicVpnState = currentPublicVpnState,
    ) {
        val effectivePlan = plan ?: return
        // Only one probe runs at a time. The flag is cleared when a probe finishes and by both
        // stop paths.
        if (publicProbeInFlight) {
            return
        }
        if (!EmbeddedPublicXrayManager.shouldProbe(state, runtime, currentPublicDpiProfile)) {
            return
        }
        val generationAtLaunch = publicConnectionGeneration.get()
        publicProbeInFlight = true
        executor.execute {
            var resolvedState: PublicVpnState? = null
            try {
                resolvedState = EmbeddedPublicXrayManager.probeDataplane(this@MainActivity, effectivePlan)
            } finally {
                runOnUiThread {
                    val probedState = resolvedState
                    publicProbeInFlight = false
                    // A stop or restart happened during the probe, so its result is stale. Only
                    // the UI is refreshed.
                    if (generationAtLaunch != publicConnectionGeneration.get()) {
                        currentPayload?.let { refreshPublicUi(it) }
                        return@runOnUiThread
                    }
                    if (probedState == null) {
                        currentPayload?.let { refreshPublicUi(it) }
                        return@runOnUiThread
                    }
                    if (probedState.dataplaneOk) {
                        updatePublicState(probedState)
                        // A plan is recorded as selected only once its dataplane probe succeeds.
                        PublicAccessManager.selectPlan(this@MainActivity, effectivePlan)
                        currentPayload?.let { refreshPublicUi(it) }
                    } else {
                        updatePublicState(probedState)
                        val errorMessage = getString(R.string.public_vpn_probe_failed_manual, formatPublicPlanLabel(effectivePlan))
                        showStatus(errorMessage, isError = true)
                        MinoVelNotificationManager.showVpnAlert(
                            this@MainActivity,
                            getString(R.string.notification_vpn_alert_title),
                            errorMessage,
                        )
                        currentPayload?.let { refreshPublicUi(it) }
                    }
                }
            }
        }
    }

    private fun formatPublicPlanLabel(plan: PublicAccessPlan): String {
        // Any mode other than RELAY is labelled as direct, e.g. "<node label> • <relay label>".
        val modeLabel = when (plan.mode) {
            PublicRouteMode.RELAY -> getString(R.string.public_access_mode_relay)
            else -> getString(R.string.public_access_mode_direct)
        }
        return "${plan.node.label} • $modeLabel"
    }

    private fun applyWorkspaceDefaults() {
        // One-shot: the pending flag is consumed on the first call.
        if (!pendingWorkspaceAutoEnter) {
            return
        }
        pendingWorkspaceAutoEnter = false
    }

    private fun showPublicNodePicker() {
        val nodes = currentPayload?.publicProfile?.nodes.orEmpty()
        // With no nodes, no picker is shown.
        if (nodes.isEmpty()) {
            return
        }
        val entries = nodes.map { node ->
            buildString {
                append(node.label)
                append("\n")
                append(localizeTransport(node.transport))
                // Appended as " • host:port". The port appears only when a host is present, and
                // neither appears without a direct endpoint.
                node.directEndpoint?.let { endpoint ->
                    endpoint.host?.let {
                        append(" • ")
                        append(it)
                        endpoint.port?.let { port -> append(":").append(port) }
                    }
                }
            }
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.public_access_select_node))
            .setItems(entries) { _, index ->
                val selected = nodes[index]
                PublicAccessManager.setPreferredNode(this, selected)
                val availableModes = PublicAccessManager.availableModes(selected)
                // With a single available mode it is picked automatically. Otherwise the stored
                // preferred mode is left unchanged.
                if (availableModes.size == 1) {
                    PublicAccessManager.setPreferredMode(this, availableModes.first())
                }
                showStatus(getString(R.string.toast_public_node_selected), isError = false)
                refreshAll()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showPublicProfilePicker() {
        val profiles = PublicDpiProfile.entries
        val entries = profiles.map { profile ->
            "${localizePublicDpiProfile(profile)}\n${describePublicDpiProfile(profile)}"
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.public_access_select_profile))
            .setItems(entries) { _, index ->
                val selected = profiles[index]
                PublicDpiProfileManager.set(this, selected)
                currentPublicDpiProfile = selected
                // Plans are resolved using the DPI profile, so any active plan built under the old
                // profile is cleared.
                PublicAccessManager.clearActivePlan(this)
                showStatus(
                    getString(
                        R.string.public_dpi_profile_applied,
                        localizePublicDpiProfile(selected),
                    ),
                    isError = false,
                )
                refreshAll()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

}
