/*
 * Runs one AmneziaWG tunnel through the library's GoBackend and publishes its condition as
 * NativeVpnState records in NativeVpnStateStore. start parses the split-tunnel-adjusted config and
 * lazily creates one cached backend. It then reuses or replaces the single tunnel, brings it up
 * and polls queryRuntime until a handshake appears or a timeout passes. stop takes the tunnel down
 * and clears the node fields. The backend, tunnel and node fields are shared state, guarded by the
 * object's monitor in start, stop and queryRuntime. describeStatus turns a runtime snapshot into a
 * localized message.
 */
package ru.minovel.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

object EmbeddedAmneziaManager {
    /**
     * Created on the first start and kept afterwards; stop does not clear it, so every later start
     * and query uses the same backend.
     */
    private var backend: GoBackend? = null
    /**
     * Survives stop, so a later start reuses this tunnel object when no node is recorded as
     * active.
     */
    private var tunnel: MinoVelAwgTunnel? = null
    /**
     * Set only after the tunnel came up and cleared by stop; while null, start reuses the existing
     * tunnel whatever node it targets.
     */
    private var activeNodeId: Int? = null
    private var activeNodeLabel: String? = null

    @Synchronized
    @Throws(IOException::class, InterruptedException::class)
    fun start(context: Context, node: CorpNode): NativeVpnState {
        // Parsing and validation happen before the backend or tunnel is touched, so a missing or
        // malformed config throws without disturbing a tunnel that is already up.
        val normalizedConfig = SplitTunnelPolicyStore.awgConfig(node.configIni?.trim().orEmpty(), context)
        require(normalizedConfig.isNotBlank()) { "Отсутствует локальный AWG-конфиг." }
        val config = try {
            Config.parse(BufferedReader(StringReader(normalizedConfig)))
        } catch (error: Exception) {
            throw IllegalStateException("Некорректный AWG-конфиг: ${summarizeError(error)}", error)
        }

        val activeBackend = try {
            // Built from the application context on first use and stored, so a failure here leaves
            // backend null and the next start tries again.
            backend ?: GoBackend(context.applicationContext).also { backend = it }
        } catch (error: Exception) {
            throw IllegalStateException("Не удалось инициализировать AWG backend: ${summarizeError(error)}", error)
        }

        // The existing tunnel is only replaced when it belongs to a different, still active node.
        val activeTunnel = if (tunnel == null || (activeNodeId != null && activeNodeId != node.nodeId)) {
            // A failure while taking the old tunnel down is swallowed so the replacement can still
            // be created and brought up.
            tunnel?.let { current ->
                runCatching { activeBackend.setState(current, Tunnel.State.DOWN, null) }
            }
            MinoVelAwgTunnel(makeTunnelName(node)).also { tunnel = it }
        } else {
            tunnel!!
        }

        // The callback captures this call's node, so its messages name the node passed to this
        // start; it rebuilds the snapshot through queryRuntime on every report.
        activeBackend.setStatusCallback { running ->
            val runtime = queryRuntime(context)
            val status = if (running) {
                context.getString(R.string.native_vpn_status_connected_node, node.label)
            } else {
                describeStatus(context, runtime, node.label)
            }
            NativeVpnStateStore.write(
                context,
                NativeVpnState(
                    running = runtime.backendRunning || runtime.androidVpnActive,
                    mode = NativeVpnMode.PRIVATE,
                    message = status,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }

        try {
            // Any backend failure is rethrown with a condensed cause chain, and the node fields
            // keep their previous values.
            activeBackend.setState(activeTunnel, Tunnel.State.UP, config)
        } catch (error: Exception) {
            throw IllegalStateException("Не удалось поднять туннель ${node.label}: ${summarizeError(error)}", error)
        }

        // Recorded only after the tunnel came up, so describeStatus and queryRuntime never report
        // a node whose start failed.
        activeNodeId = node.nodeId
        activeNodeLabel = node.label

        // Blocks the caller, which still holds the monitor, for up to the handshake timeout while
        // polling.
        val runtime = awaitHandshake(context)
        val state = NativeVpnState(
            running = runtime.backendRunning || runtime.androidVpnActive,
            mode = NativeVpnMode.PRIVATE,
            message = describeStatus(context, runtime, node.label),
            updatedAt = System.currentTimeMillis(),
        )
        NativeVpnStateStore.write(context, state)
        return state
    }

    @Synchronized
    fun stop(context: Context): NativeVpnState {
        val activeBackend = backend
        val activeTunnel = tunnel
        if (activeBackend != null && activeTunnel != null) {
            // A failure to go down is ignored; the stored state is written as stopped in every
            // case.
            runCatching { activeBackend.setState(activeTunnel, Tunnel.State.DOWN, null) }
        }
        activeNodeId = null
        activeNodeLabel = null

        val state = NativeVpnState(
            running = false,
            mode = null,
            message = context.getString(R.string.native_vpn_status_stopped),
            updatedAt = System.currentTimeMillis(),
        )
        NativeVpnStateStore.write(context, state)
        return state
    }

    /**
     * Not synchronized itself, but the default snapshot comes from queryRuntime, which is.
     */
    fun refreshState(
        context: Context,
        runtime: NativeVpnRuntimeSnapshot = queryRuntime(context),
        fallbackNodeLabel: String? = null,
    ): NativeVpnState {
        val state = NativeVpnState(
            running = runtime.backendRunning || runtime.androidVpnActive,
            mode = NativeVpnMode.PRIVATE,
            message = describeStatus(context, runtime, fallbackNodeLabel),
            updatedAt = System.currentTimeMillis(),
        )
        NativeVpnStateStore.write(context, state)
        return state
    }

    @Synchronized
    fun queryRuntime(context: Context): NativeVpnRuntimeSnapshot {
        val activeBackend = backend
        val activeTunnel = tunnel
        // Any exception from the backend counts as not running rather than propagating.
        val backendRunning = runCatching {
            activeBackend != null && activeTunnel != null && activeBackend.runningTunnelNames.contains(activeTunnel.name)
        }.getOrDefault(false)
        val handshakeSeconds = runCatching {
            if (!backendRunning || activeBackend == null || activeTunnel == null) {
                null
            } else {
                // Negative handshake values become null, which the connected check below treats as
                // zero.
                activeBackend.getLastHandshake(activeTunnel).takeIf { it >= 0L }
            }
        }.getOrNull()
        val androidVpnActive = isAndroidVpnTransportActive(context)
        // connected needs all three signals: a running backend, a VPN transport on Android's
        // active network, and a handshake value above zero. With handshake 0 or null it stays
        // false, and the state reads as waiting for a handshake.
        return NativeVpnRuntimeSnapshot(
            backendRunning = backendRunning,
            androidVpnActive = androidVpnActive,
            activeNodeId = activeNodeId,
            activeNodeLabel = activeNodeLabel,
            handshakeSeconds = handshakeSeconds,
            connected = backendRunning && androidVpnActive && (handshakeSeconds ?: 0L) > 0L,
        )
    }

    fun describeStatus(
        context: Context,
        runtime: NativeVpnRuntimeSnapshot,
        fallbackNodeLabel: String? = null,
    ): String {
        // The explicit fallback label wins, then the snapshot's label, then the label currently
        // stored on the object.
        val nodeLabel = fallbackNodeLabel ?: runtime.activeNodeLabel ?: activeNodeLabel
        return when {
            runtime.connected && !nodeLabel.isNullOrBlank() ->
                context.getString(R.string.native_vpn_status_connected_node, nodeLabel)

            runtime.connected ->
                context.getString(R.string.native_vpn_status_running)

            runtime.backendRunning && runtime.androidVpnActive && !nodeLabel.isNullOrBlank() ->
                context.getString(R.string.native_vpn_status_waiting_handshake_node, nodeLabel)

            runtime.backendRunning && runtime.androidVpnActive ->
                context.getString(R.string.native_vpn_status_running)

            // A running backend without a VPN transport on the active network gets its own
            // node-specific message; without a label it falls to the same text as a stopped
            // system.
            runtime.backendRunning && !nodeLabel.isNullOrBlank() ->
                context.getString(R.string.native_vpn_status_android_transport_missing_node, nodeLabel)

            runtime.backendRunning ->
                context.getString(R.string.native_vpn_status_system_inactive)

            else ->
                context.getString(R.string.native_vpn_status_system_inactive)
        }
    }

    private fun awaitHandshake(context: Context, timeoutMs: Long = 8_000): NativeVpnRuntimeSnapshot {
        val startedAt = System.currentTimeMillis()
        var lastSnapshot = queryRuntime(context)
        // Starting at -2000 makes the first probe fire at once. For example, at elapsed 0, 0 -
        // (-2000) = 2000 ≥ 1500. Later probes need at least 1500 ms since the last one, which with
        // 450 ms sleeps is about every fourth poll.
        var lastProbeAt = -2_000L
        while (System.currentTimeMillis() - startedAt < timeoutMs) {
            val snapshot = lastSnapshot
            if (snapshot.connected) {
                return snapshot
            }
            val elapsed = System.currentTimeMillis() - startedAt
            if (snapshot.backendRunning && elapsed - lastProbeAt >= 1_500) {
                forceHandshakeProbe()
                lastProbeAt = elapsed
            }
            // After 1.5 s with neither the backend nor an Android VPN transport up, waiting longer
            // cannot succeed, so the snapshot is returned early.
            if (!snapshot.backendRunning && !snapshot.androidVpnActive && elapsed >= 1_500) {
                return snapshot
            }
            // Polls roughly every 450 ms. Each loop examines the snapshot taken at the end of the
            // previous iteration, so the last one taken is also returned on timeout.
            Thread.sleep(450)
            lastSnapshot = queryRuntime(context)
        }
        return lastSnapshot
    }

    // Sends a small amount of traffic so the tunnel has a reason to perform its handshake.
    private fun forceHandshakeProbe() {
        // A UDP datagram to port 53 with a 900 ms timeout. Waiting for a reply is optional, and a
        // timeout or any other error is dropped.
        runCatching {
            val serverAddress = InetAddress.getByName("")
            val payload = buildDnsProbeQuery()
            DatagramSocket().use { socket ->
                socket.soTimeout = 900
                socket.connect(serverAddress, 53)
                socket.send(DatagramPacket(payload, payload.size, serverAddress, 53))
                runCatching {
                    val reply = ByteArray(512)
                    socket.receive(DatagramPacket(reply, reply.size))
                }
            }
        }
        // A TCP connect attempt to port 53 gives a second chance at traffic, also limited to 900
        // ms with failures ignored.
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("", 53), 900)
            }
        }
    }

    private fun buildDnsProbeQuery(): ByteArray {
        return byteArrayOf() + byteArrayOf() + byteArrayOf()
    }

    private fun isAndroidVpnTransportActive(context: Context): Boolean {
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun makeTunnelName(node: CorpNode): String {
        // The result is cut to its first 15 characters whatever the node id's length.
        return ("" + node.nodeId + "").take(15)
    }

    private fun summarizeError(error: Throwable): String {
        // Walks the cause chain, using a blank message's class name instead, drops repeats and
        // keeps three entries joined by arrows, capped at 220 characters. For example,
        // IOException("bad") caused by an IllegalArgumentException without a message gives "bad ->
        // IllegalArgumentException".
        return generateSequence(error) { it.cause }
            .mapNotNull { throwable ->
                throwable.message?.trim().orEmpty().ifBlank { throwable.javaClass.simpleName }
            }
            .distinct()
            .take(3)
            .toList()
            .joinToString(" -> ")
            .take(220)
    }

    /**
     * The Tunnel handed to GoBackend supplies only a fixed name and records the state the backend
     * reports through onStateChange.
     */
    private class MinoVelAwgTunnel(
        private val tunnelName: String,
    ) : Tunnel {
        @Volatile
        private var state: Tunnel.State = Tunnel.State.DOWN

        override fun getName(): String = tunnelName

        override fun onStateChange(newState: Tunnel.State) {
            state = newState
        }
    }
}
