/*
 * Runs an embedded Xray core through V2rayController and keeps a PublicVpnState in
 * PublicVpnStateStore that mirrors what the core reports. start writes a connecting state and
 * launches the core with the plan's config and split-tunnel list. It then polls queryRuntime until
 * the core shows a transition. stop, refreshState and probeDataplane each build a whole new state
 * and write it back, and they keep latency and probe data only while the runtime still backs it.
 * queryRuntime gathers all controller status into one snapshot and hands the raw flags to
 * PublicVpnRuntimeInterpreter. init hands the controller the launcher icon and the app name.
 */
package ru.minovel.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.appcompat.app.AppCompatActivity
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants

object EmbeddedPublicXrayManager {

    /**
     * Volatile so that a version read on one thread is seen on others. It is set on the first
     * successful getCoreVersion call and reused after that, so a null result is simply retried on
     * the next query.
     */
    @Volatile
    private var cachedCoreVersion: String? = null

    fun init(activity: AppCompatActivity) {
        V2rayController.init(
            activity,
            R.drawable.ic_launcher,
            activity.getString(R.string.app_name)
        )
    }

    fun start(activity: AppCompatActivity, plan: PublicAccessPlan): PublicVpnState {
        // A null or whitespace-only config becomes empty and fails require with
        // IllegalArgumentException before any plan is selected or any state is written.
        val configJson = plan.configJson?.trim().orEmpty()
        require(configJson.isNotBlank()) {
            "Отсутствует локальный Xray-конфиг для узла ${plan.node.label}."
        }

        val blocked = SplitTunnelPolicyStore.xrayBlockedApplications(activity)
        PublicAccessManager.selectPlan(activity, plan)
        PublicAccessManager.markLaunched(activity)

        // The connecting state is stored before the core starts, with latency, dataplaneOk and
        // lastProbeAt reset. This means a later refreshState cannot carry probe results over from
        // an earlier node.
        PublicVpnStateStore.write(
            activity,
            PublicVpnState(
                running = false,
                nodeId = plan.node.nodeId,
                nodeLabel = plan.node.label,
                mode = plan.mode,
                message = activity.getString(R.string.public_vpn_status_connecting_node, plan.node.label),
                latencyMs = null,
                dataplaneOk = false,
                lastProbeAt = 0L,
                updatedAt = System.currentTimeMillis()
            )
        )

        val started = V2rayController.startV2ray(
            activity,
            plan.node.label,
            configJson,
            blocked
        )
        // When the controller refuses the start, its last runtime error becomes the exception
        // message, or fixed text if that error is blank. The connecting state written above stays
        // in the store.
        if (!started) {
            throw IllegalStateException(
                V2rayController.getLastRuntimeError()?.trim().orEmpty().ifBlank {
                    "Встроенный Xray Core не принял конфигурацию запуска."
                }
            )
        }
        return awaitConnectionTransition(activity, plan)
    }

    fun stop(context: Context): PublicVpnState {
        // Node, mode and probe data are cleared whether or not the core was running, so the next
        // queryRuntime falls back to the derived plan for node details.
        V2rayController.stopV2ray(context)
        val state = PublicVpnState(
            running = false,
            nodeId = null,
            nodeLabel = null,
            mode = null,
            message = context.getString(R.string.public_vpn_status_stopped),
            latencyMs = null,
            dataplaneOk = false,
            lastProbeAt = 0L,
            updatedAt = System.currentTimeMillis()
        )
        PublicVpnStateStore.write(context, state)
        return state
    }

    fun refreshState(context: Context, plan: PublicAccessPlan? = null): PublicVpnState {
        return refreshState(context, queryRuntime(context, plan))
    }

    fun refreshState(context: Context, runtime: PublicVpnRuntimeSnapshot): PublicVpnState {
        val previous = PublicVpnStateStore.read(context)
        // Latency and probe time survive only while the runtime is connected or connecting, and
        // dataplaneOk only while it is connected. For example, a stored 80 ms with an idle runtime
        // becomes null latency and lastProbeAt 0, so shouldProbe fires again after the next
        // connect.
        val hasFreshRuntimeTruth = runtime.connected || runtime.connecting
        val state = PublicVpnState(
            running = runtime.running,
            nodeId = runtime.activeNodeId,
            nodeLabel = runtime.activeNodeLabel,
            mode = runtime.activeMode,
            message = describeStatus(context, runtime),
            latencyMs = previous.latencyMs.takeIf { hasFreshRuntimeTruth },
            dataplaneOk = previous.dataplaneOk.takeIf { runtime.connected } ?: false,
            lastProbeAt = previous.lastProbeAt.takeIf { hasFreshRuntimeTruth } ?: 0L,
            updatedAt = System.currentTimeMillis()
        )
        PublicVpnStateStore.write(context, state)
        return state
    }

    fun probeDataplane(context: Context, plan: PublicAccessPlan): PublicVpnState {
        val runtime = queryRuntime(context, plan)
        // The delay is measured only when the runtime is connected and a config exists. An
        // exception or a negative delay becomes null.
        val latency = if (runtime.connected && !plan.configJson.isNullOrBlank()) {
            runCatching { V2rayController.getV2rayServerDelay(plan.configJson) }
                .getOrDefault(-1L)
                .takeIf { it >= 0L }
        } else {
            null
        }

        // The delay must be from 1 to 15,000 ms: 350 counts as working, while 0 or 20,000 does
        // not.
        val dataplaneOk = latency != null && latency in 1..15_000
        val state = PublicVpnState(
            running = runtime.running,
            nodeId = runtime.activeNodeId,
            nodeLabel = runtime.activeNodeLabel,
            mode = runtime.activeMode,
            message = describeStatus(context, runtime),
            latencyMs = latency,
            dataplaneOk = dataplaneOk,
            lastProbeAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
        PublicVpnStateStore.write(context, state)
        return state
    }

    fun queryRuntime(context: Context, plan: PublicAccessPlan? = null): PublicVpnRuntimeSnapshot {
        val previous = PublicVpnStateStore.read(context)

        // Each failing controller call falls back to DISCONNECTED, IDLE, empty text or 0 instead
        // of throwing, so one broken getter does not stop the snapshot.
        val connectionState = runCatching { V2rayController.getConnectionState() }
            .getOrDefault(V2rayConstants.CONNECTION_STATES.DISCONNECTED)
        val coreState = runCatching { V2rayController.getCoreState() }
            .getOrDefault(V2rayConstants.CORE_STATES.IDLE)
        val lastStartStage = runCatching { V2rayController.getLastStartStage() }
            .getOrNull()
            ?.trim()
            .orEmpty()
        val runtimeError = runCatching { V2rayController.getLastRuntimeError() }
            .getOrNull()
            ?.trim()
            .orEmpty()
        val lastRuntimeEventAt = runCatching { V2rayController.getLastRuntimeEventAt() }.getOrDefault(0L)
        // This is true only when the active network's capabilities include VPN transport. A
        // missing manager, network or capabilities object gives false.
        val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val hasVpnTransport = connectivityManager
            ?.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

        // Without an explicit plan, the current plan is derived from the active workspace's raw
        // JSON. A parse failure passes a null bootstrap to currentPlan.
        val activePlan = plan ?: PublicAccessManager.currentPlan(
            context,
            WorkspaceStore.activeWorkspace(context)
                ?.rawJson
                ?.let { raw -> runCatching { BootstrapParser.parse(raw) }.getOrNull() }
        )
        // Precedence is the explicit plan, then the stored state, then the derived plan. So a node
        // stored by start outranks the workspace's current choice.
        val activeNodeId = plan?.node?.nodeId ?: previous.nodeId ?: activePlan?.node?.nodeId
        val activeNodeLabel = plan?.node?.label ?: previous.nodeLabel ?: activePlan?.node?.label
        val activeMode = plan?.mode ?: previous.mode ?: activePlan?.mode
        // running, connected, connecting and failed come from the interpreter rather than straight
        // from the controller's connection state.
        val runtimeTruth = PublicVpnRuntimeInterpreter.interpret(connectionState, lastStartStage, runtimeError)
        return PublicVpnRuntimeSnapshot(
            connectionState = connectionState,
            coreState = coreState,
            androidVpnActive = hasVpnTransport,
            activeNodeId = activeNodeId,
            activeNodeLabel = activeNodeLabel,
            activeMode = activeMode,
            running = runtimeTruth.running,
            connected = runtimeTruth.connected,
            connecting = runtimeTruth.connecting,
            failed = runtimeTruth.failed,
            lastStartStage = lastStartStage.takeIf { it.isNotBlank() },
            lastError = runtimeError.takeIf { it.isNotBlank() },
            lastEventAt = lastRuntimeEventAt,
            coreVersion = cachedCoreVersion ?: runCatching { V2rayController.getCoreVersion() }
                .getOrNull()
                ?.also { cachedCoreVersion = it }
        )
    }

    /**
     * Asks for a probe only when connected and lastProbeAt is 0 or less, which gives one probe per
     * connection until start, stop or refreshState resets the probe time.
     */
    fun shouldProbe(
        state: PublicVpnState,
        runtime: PublicVpnRuntimeSnapshot,
        profile: PublicDpiProfile,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        return runtime.connected && state.lastProbeAt <= 0L
    }

    fun describeStatus(context: Context, runtime: PublicVpnRuntimeSnapshot): String {
        // Connected cases are checked before running ones, and failed only after both. The error
        // detail is cut to 220 characters.
        return when {
            runtime.connected && !runtime.activeNodeLabel.isNullOrBlank() ->
                context.getString(R.string.public_vpn_status_connected_node, runtime.activeNodeLabel)
            runtime.connected -> context.getString(R.string.public_vpn_status_connected)
            runtime.running && !runtime.activeNodeLabel.isNullOrBlank() ->
                context.getString(R.string.public_vpn_status_connecting_node, runtime.activeNodeLabel)
            runtime.running -> context.getString(R.string.public_vpn_status_connecting)
            runtime.failed -> {
                val detail = runtime.lastError?.take(220).orEmpty()
                if (detail.isNotBlank()) {
                    context.getString(R.string.public_vpn_status_error_detail, detail)
                } else {
                    context.getString(R.string.public_vpn_status_error)
                }
            }
            else -> context.getString(R.string.public_vpn_status_idle)
        }
    }

    private fun awaitConnectionTransition(
        activity: AppCompatActivity,
        plan: PublicAccessPlan
    ): PublicVpnState {
        // Polls up to 24 times, 125 ms apart, which is about 2.9 s of sleeping in total. It
        // returns as soon as the runtime is connected, connecting or failed, and on the last
        // attempt it returns whatever snapshot it has without sleeping. An interrupted sleep is
        // swallowed by runCatching.
        repeat(24) { attempt ->
            val runtime = queryRuntime(activity, plan)
            if (runtime.connected || runtime.connecting || runtime.failed) {
                return refreshState(activity, runtime)
            }
            if (attempt == 23) {
                return refreshState(activity, runtime)
            }
            runCatching { Thread.sleep(125) }
        }
        return refreshState(activity, plan)
    }
}
