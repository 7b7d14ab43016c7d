/*
 * Chooses the VPN connect mode and the private (corp) node, letting a user choice stored in
 * SecurePrefs take priority over defaults from the bootstrap payload. currentMode reads the stored
 * mode first and only then falls back to the payload. setMode and clear write and remove that same
 * key, so after clear the mode is derived from bootstrap again. Public access plans are passed
 * straight through to PublicAccessManager.
 */
package ru.minovel.vpn

import android.content.Context

object VpnConnectionController {
    private const val PREFS = "minovel_connection_controller"
    private const val KEY_MODE = "mode"

    fun currentMode(context: Context, payload: BootstrapPayload?): VpnConnectMode {
        val saved = VpnConnectMode.fromWireValue(
            SecurePrefs.open(context, PREFS).getString(KEY_MODE, null),
        )
        // A stored mode that parses to a value overrides every bootstrap default.
        if (saved != null) return saved

        val bootstrapMode = payload?.defaultConnectMode
        // With no bootstrap mode, an enabled corp profile means PRIVATE; a null payload or a
        // disabled or absent profile means PUBLIC.
        if (bootstrapMode == null) {
            return if (payload?.corpProfile?.enabled == true) {
                VpnConnectMode.PRIVATE
            } else {
                VpnConnectMode.PUBLIC
            }
        }

        return when (bootstrapMode) {
            BootstrapConnectMode.PUBLIC -> VpnConnectMode.PUBLIC
            BootstrapConnectMode.PRIVATE -> VpnConnectMode.PRIVATE
            // DUAL resolves like a missing bootstrap mode: PRIVATE only when the corp profile is
            // enabled.
            BootstrapConnectMode.DUAL -> {
                if (payload.corpProfile?.enabled == true) VpnConnectMode.PRIVATE else VpnConnectMode.PUBLIC
            }
        }
    }

    fun setMode(context: Context, mode: VpnConnectMode) {
        SecurePrefs.open(context, PREFS)
            .edit()
            .putString(KEY_MODE, mode.wireValue)
            .apply()
    }

    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS)
            .edit()
            .remove(KEY_MODE)
            .apply()
    }

    fun selectedCorpNode(context: Context, payload: BootstrapPayload?): CorpNode? {
        val nodes = payload?.corpProfile?.nodes
            ?.filter { !it.configIni.isNullOrBlank() }
            .orEmpty()
        // Only nodes with a non-blank configIni can be used, so null means there is no connectable
        // private node.
        if (nodes.isEmpty()) return null

        val savedNodeId = CorpNodeSelectionStore.readNodeId(context)
        // A saved id counts only if it still matches a usable node; otherwise the payload default
        // is tried, and the first usable node is the last resort. Example: nodes a and c with
        // saved id b and default c give c; with default x they give a.
        val preferredId = savedNodeId?.takeIf { id -> nodes.any { it.nodeId == id } } ?: payload?.defaultCorpNodeId
        return nodes.firstOrNull { node ->
            preferredId != null && node.nodeId == preferredId
        } ?: nodes.first()
    }

    fun selectedPublicPlan(
        context: Context,
        payload: BootstrapPayload?,
        profileOverride: PublicDpiProfile? = null,
    ): PublicAccessPlan? {
        return PublicAccessManager.currentPlan(context, payload, profileOverride)
    }

    fun resolvedPublicPlan(
        context: Context,
        payload: BootstrapPayload?,
        profileOverride: PublicDpiProfile? = null,
    ): PublicAccessPlan? {
        return PublicAccessManager.resolvedConnectPlan(context, payload, profileOverride)
    }
}
