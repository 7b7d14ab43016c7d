/*
 * Turns the library's connection state, plus an optional start-stage string and error, into one
 * PublicVpnServiceTruth of four flags. Connected takes priority over failed, and failed over
 * connecting, so at most one of the three is true; running is connected or connecting.
 */
package ru.minovel.vpn

import dev.dev7.lib.v2ray.utils.V2rayConstants

object PublicVpnRuntimeInterpreter {
    private val connectingStages = setOf(
        "START_REQUESTED",
        "CONFIG_ACCEPTED",
        "CORE_START_REQUESTED",
        "CORE_RUNNING",
        "SERVICE_SETUP",
        "TUN_ESTABLISHED",
        "TUN2SOCKS_RUNNING",
    )

    fun interpret(
        connectionState: V2rayConstants.CONNECTION_STATES,
        lastStartStage: String? = null,
        lastError: String? = null,
    ): PublicVpnServiceTruth {
        // A null or blank stage becomes empty, which matches no stage name.
        val stage = lastStartStage?.trim().orEmpty()
        val connected = connectionState == V2rayConstants.CONNECTION_STATES.CONNECTED ||
            stage == "CONNECTED"
        // An error means failure only when the library reports neither connected nor connecting,
        // so a leftover error during CONNECTING is ignored.
        val failed = stage == "FAILED" ||
            (
                !connected &&
                    connectionState != V2rayConstants.CONNECTION_STATES.CONNECTING &&
                    !lastError.isNullOrBlank()
                )
        val connecting = !connected && !failed &&
            (
                connectionState == V2rayConstants.CONNECTION_STATES.CONNECTING ||
                    stage in connectingStages
                )

        return PublicVpnServiceTruth(
            connected = connected,
            running = connected || connecting,
            connecting = connecting,
            failed = failed,
        )
    }
}
