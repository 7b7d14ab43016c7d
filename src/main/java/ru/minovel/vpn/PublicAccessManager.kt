/*
 * Picks which public node, and which route on it (direct or relay), the app should connect
 * through, using the node list in the bootstrap payload and choices stored in one preferences
 * file. Three kinds of stored state feed the choice: a pinned node and mode set from the UI, an
 * active plan recorded by selectPlan, and the last launch time copied into every plan. currentPlan
 * and resolvedConnectPlan check the pinned and active plans in opposite orders. Both fall back to
 * an automatic pick ranked by scoreNode and the DPI profile. Every plan is built by the private
 * planForNode, which switches to the other route when the preferred link is missing.
 */
package ru.minovel.vpn

import android.content.Context

object PublicAccessManager {
    /**
     * All keys below share this one file, so clear() wipes the pin, the active plan and the launch
     * time together.
     */
    private const val PREFS_NAME = "minovel_public_access"
    /**
     * Read with getInt and default -1; any id at or below zero counts as no pin.
     */
    private const val KEY_NODE_ID = "preferred_node_id"
    private const val KEY_MODE = "preferred_mode"
    /**
     * Copied into every plan built here; it is 0 until markLaunched has run once.
     */
    private const val KEY_LAST_LAUNCHED_AT = "last_launched_at"
    /**
     * Written only by selectPlan and removed by clearActivePlan, which toggleMode calls.
     */
    private const val KEY_ACTIVE_NODE_ID = "active_node_id"
    private const val KEY_ACTIVE_MODE = "active_mode"

    // Active plan wins over the pinned node, then falls back to automatic selection.
    fun currentPlan(
        context: Context,
        payload: BootstrapPayload?,
        profileOverride: PublicDpiProfile? = null
    ): PublicAccessPlan? {
        // A null payload or an empty node list returns null before any preference is read.
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        if (nodes.isEmpty()) return null

        // An active id whose node has left the payload gives null here, so the pinned plan or the
        // automatic pick takes over.
        currentActivePlan(context, payload, profileOverride)?.let { return it }
        currentPinnedPlan(context, payload)?.let { return it }
        return currentAutoPlan(context, payload, profileOverride)
    }

    // Pinned node wins over the active plan, then falls back to automatic selection.
    fun resolvedConnectPlan(
        context: Context,
        payload: BootstrapPayload?,
        profileOverride: PublicDpiProfile? = null
    ): PublicAccessPlan? {
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        if (nodes.isEmpty()) return null

        currentPinnedPlan(context, payload)?.let { return it }
        currentActivePlan(context, payload, profileOverride)?.let { return it }
        return currentAutoPlan(context, payload, profileOverride)
    }

    /**
     * The DPI profile is not used here: the plan takes the stored mode, or DIRECT when the node
     * offers it.
     */
    fun currentPinnedPlan(context: Context, payload: BootstrapPayload?): PublicAccessPlan? {
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        if (nodes.isEmpty()) return null

        val prefs = prefs(context)
        val preferredNodeId = prefs.getInt(KEY_NODE_ID, -1)
        // This rejects both the -1 default and a stored zero.
        if (preferredNodeId <= 0) return null

        val node = nodes.firstOrNull { it.nodeId == preferredNodeId } ?: return null
        // When no mode maps from the stored value, manualPreferredMode decides. A stored mode the
        // node lacks still yields a plan, because planForNode switches to the other route.
        val storedMode = PublicRouteMode.fromWireValue(prefs.getString(KEY_MODE, null))
        return planForNode(
            node = node,
            preferredMode = storedMode ?: manualPreferredMode(node),
            launchedAtMillis = prefs.getLong(KEY_LAST_LAUNCHED_AT, 0L)
        )
    }

    fun currentActivePlan(
        context: Context,
        payload: BootstrapPayload?,
        profileOverride: PublicDpiProfile? = null
    ): PublicAccessPlan? {
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        if (nodes.isEmpty()) return null

        val prefs = prefs(context)
        // The profile matters only when no active mode is stored, because preferredModeFor returns
        // a stored mode unchanged.
        val profile = profileOverride ?: PublicDpiProfileManager.current(context)
        val activeNodeId = prefs.getInt(KEY_ACTIVE_NODE_ID, -1)
        if (activeNodeId <= 0) return null

        val node = nodes.firstOrNull { it.nodeId == activeNodeId } ?: return null
        val storedMode = PublicRouteMode.fromWireValue(prefs.getString(KEY_ACTIVE_MODE, null))
        val launchedAtMillis = prefs.getLong(KEY_LAST_LAUNCHED_AT, 0L)
        val preferredMode = preferredModeFor(node, profile, storedMode)
        return planForNode(node, preferredMode, launchedAtMillis)
    }

    fun currentAutoPlan(
        context: Context,
        payload: BootstrapPayload?,
        profileOverride: PublicDpiProfile? = null
    ): PublicAccessPlan? {
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        if (nodes.isEmpty()) return null

        val prefs = prefs(context)
        val profile = profileOverride ?: PublicDpiProfileManager.current(context)
        val launchedAtMillis = prefs.getLong(KEY_LAST_LAUNCHED_AT, 0L)

        // If the default id matches no node, defaultNode is null and every node is ranked by
        // score.
        val defaultNode = payload?.defaultPublicNodeId?.let { defaultId ->
            nodes.firstOrNull { it.nodeId == defaultId }
        }
        // Default node first, the rest by descending score.
        val orderedNodes = buildList {
            defaultNode?.let(::add)
            // Example under NORMAL: a "ready" node with only a direct link scores 40+4=44, and an
            // "online" node with both routes scores 40+4+2=46, so the second one comes first.
            addAll(nodes.filter { it.nodeId != defaultNode?.nodeId }.sortedByDescending { scoreNode(it, profile) })
        }

        // The first node that yields any plan wins. A node whose routes exist only as config JSON
        // has no share link, so it gives null and is skipped.
        orderedNodes.forEach { node ->
            val preferred = preferredModeFor(node, profile, null)
            planForNode(node, preferred, launchedAtMillis)?.let { return it }
        }
        return null
    }

    /**
     * A stored mode is used only when the pinned node is this node; otherwise the profile picks
     * the mode. The active plan is not consulted.
     */
    fun planForNode(
        context: Context,
        payload: BootstrapPayload?,
        node: PublicNode,
        profileOverride: PublicDpiProfile? = null
    ): PublicAccessPlan? {
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        val exists = nodes.any { it.nodeId == node.nodeId }
        // Only the id is checked against the payload; the plan is built from the node object
        // passed in.
        if (!exists) return null

        val prefs = prefs(context)
        val profile = profileOverride ?: PublicDpiProfileManager.current(context)
        val storedMode = if (prefs.getInt(KEY_NODE_ID, -1) == node.nodeId) {
            PublicRouteMode.fromWireValue(prefs.getString(KEY_MODE, null))
        } else {
            null
        }
        return planForNode(
            node = node,
            preferredMode = preferredModeFor(node, profile, storedMode),
            launchedAtMillis = prefs.getLong(KEY_LAST_LAUNCHED_AT, 0L)
        )
    }

    /**
     * A route counts as available if it has either a share link or config JSON. The list order is
     * DIRECT before RELAY.
     */
    fun availableModes(node: PublicNode): List<PublicRouteMode> = buildList {
        if (!node.uri.isNullOrBlank() || !node.directConfigJson.isNullOrBlank()) add(PublicRouteMode.DIRECT)
        if (!node.relayUri.isNullOrBlank() || !node.relayConfigJson.isNullOrBlank()) add(PublicRouteMode.RELAY)
    }

    /**
     * RELAY is also returned for a node with no routes at all; planForNode then returns null.
     */
    fun manualPreferredMode(node: PublicNode): PublicRouteMode {
        return if (availableModes(node).contains(PublicRouteMode.DIRECT)) {
            PublicRouteMode.DIRECT
        } else {
            PublicRouteMode.RELAY
        }
    }

    /**
     * Ignores the stored mode and the profile, so the plan matches what a fresh tap on the node
     * would give.
     */
    fun manualPlanForNode(context: Context, payload: BootstrapPayload?, node: PublicNode): PublicAccessPlan? {
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        if (nodes.none { it.nodeId == node.nodeId }) return null

        val prefs = prefs(context)
        return planForNode(
            node = node,
            preferredMode = manualPreferredMode(node),
            launchedAtMillis = prefs.getLong(KEY_LAST_LAUNCHED_AT, 0L)
        )
    }

    /**
     * The mode is only a preference: without its link the plan uses the other route.
     */
    fun explicitPlanForNode(
        context: Context,
        payload: BootstrapPayload?,
        node: PublicNode,
        mode: PublicRouteMode
    ): PublicAccessPlan? {
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        if (nodes.none { it.nodeId == node.nodeId }) return null

        val prefs = prefs(context)
        return planForNode(
            node = node,
            preferredMode = mode,
            launchedAtMillis = prefs.getLong(KEY_LAST_LAUNCHED_AT, 0L)
        )
    }

    /**
     * The stored mode is left as it is and applies to the new pin. Calling clearPreferredMode lets
     * manualPreferredMode choose again.
     */
    fun setPreferredNode(context: Context, node: PublicNode) {
        prefs(context).edit()
            .putInt(KEY_NODE_ID, node.nodeId)
            .apply()
    }

    fun setPreferredMode(context: Context, mode: PublicRouteMode) {
        prefs(context).edit()
            .putString(KEY_MODE, mode.wireValue)
            .apply()
    }

    fun clearPreferredMode(context: Context) {
        prefs(context).edit().remove(KEY_MODE).apply()
    }

    fun clearActivePlan(context: Context) {
        prefs(context).edit()
            .remove(KEY_ACTIVE_NODE_ID)
            .remove(KEY_ACTIVE_MODE)
            .apply()
    }

    /**
     * No profile override is passed, so both currentPlan calls use
     * PublicDpiProfileManager.current.
     */
    fun toggleMode(context: Context, payload: BootstrapPayload?): PublicAccessPlan? {
        val current = currentPlan(context, payload) ?: return null
        // A node with one route or none comes back unchanged and nothing is written.
        if (availableModes(current.node).size < 2) return current
        // The shown plan's node is pinned with the other mode and the active plan dropped, as a
        // node tap does, so currentPlan returns the toggled plan.
        setPreferredNode(context, current.node)
        // The flip is based on the mode the plan resolved to, not on the stored mode.
        setPreferredMode(
            context,
            if (current.mode == PublicRouteMode.DIRECT) PublicRouteMode.RELAY else PublicRouteMode.DIRECT
        )
        clearActivePlan(context)
        // With the active plan removed, the pinned plan just written takes precedence.
        return currentPlan(context, payload)
    }

    /**
     * Stores the resolved mode; currentActivePlan later passes it through as storedMode, so the
     * profile no longer changes it.
     */
    fun selectPlan(context: Context, plan: PublicAccessPlan) {
        prefs(context).edit()
            .putInt(KEY_ACTIVE_NODE_ID, plan.node.nodeId)
            .putString(KEY_ACTIVE_MODE, plan.mode.wireValue)
            .apply()
    }

    // Other modes on the current node first, then all modes on the remaining nodes by score.
    fun recoveryCandidates(
        payload: BootstrapPayload?,
        current: PublicAccessPlan,
        profile: PublicDpiProfile
    ): List<PublicAccessPlan> {
        val nodes = payload?.publicProfile?.nodes.orEmpty()
        if (nodes.isEmpty()) return emptyList()

        // Plans without config JSON are dropped from both lists, so a node offering only share
        // links adds no recovery candidates. A mode without its own share link adds none either,
        // instead of the other route that planForNode falls back to.
        val sameNodeModes = candidateModeOrder(current.node, profile, current.mode)
            .filter { it != current.mode }
            .mapNotNull { mode -> planForNode(current.node, mode, current.launchedAtMillis)?.takeIf { it.mode == mode } }
            .filter { !it.configJson.isNullOrBlank() }

        // Example: the current plan is DIRECT under STABLE, and another node has both routes.
        // candidateModeOrder gives [DIRECT, RELAY] for that node, because the current mode goes
        // before the profile's order.
        val alternateNodes = nodes
            .filter { it.nodeId != current.node.nodeId }
            .sortedByDescending { scoreNode(it, profile) }
            .flatMap { node ->
                candidateModeOrder(node, profile, current.mode)
                    .mapNotNull { mode -> planForNode(node, mode, current.launchedAtMillis)?.takeIf { it.mode == mode } }
            }
            .filter { !it.configJson.isNullOrBlank() }

        // Candidates on the same node come first; the list is empty when no other node or mode has
        // config JSON.
        return sameNodeModes + alternateNodes
    }

    /**
     * Stores wall-clock milliseconds.
     */
    fun markLaunched(context: Context) {
        prefs(context).edit().putLong(KEY_LAST_LAUNCHED_AT, System.currentTimeMillis()).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun preferredModeFor(
        node: PublicNode,
        profile: PublicDpiProfile,
        storedMode: PublicRouteMode?
    ): PublicRouteMode {
        // A stored mode is returned even if the node lacks it; planForNode then switches to the
        // other route.
        if (storedMode != null) return storedMode
        val modes = availableModes(node)
        // Example: a node with both routes gets DIRECT under NORMAL and RELAY under STABLE or
        // AGGRESSIVE.
        return when (profile) {
            PublicDpiProfile.NORMAL -> if (modes.contains(PublicRouteMode.DIRECT)) {
                PublicRouteMode.DIRECT
            } else {
                PublicRouteMode.RELAY
            }

            PublicDpiProfile.STABLE,
            PublicDpiProfile.AGGRESSIVE -> if (modes.contains(PublicRouteMode.RELAY)) {
                PublicRouteMode.RELAY
            } else {
                PublicRouteMode.DIRECT
            }
        }
    }

    // Uses the preferred mode's link if present, otherwise falls back to the other one.
    private fun planForNode(
        node: PublicNode,
        preferredMode: PublicRouteMode,
        launchedAtMillis: Long
    ): PublicAccessPlan? {
        // A blank or null share link means no plan for that route, whatever config JSON exists.
        // The config JSON itself may be null.
        val direct = node.uri?.takeIf { it.isNotBlank() }?.let {
            PublicAccessPlan(
                node = node,
                mode = PublicRouteMode.DIRECT,
                uri = it,
                configJson = node.directConfigJson,
                endpoint = node.directEndpoint,
                launchedAtMillis = launchedAtMillis
            )
        }
        val relay = node.relayUri?.takeIf { it.isNotBlank() }?.let {
            PublicAccessPlan(
                node = node,
                mode = PublicRouteMode.RELAY,
                uri = it,
                configJson = node.relayConfigJson,
                endpoint = node.relayEndpoint,
                launchedAtMillis = launchedAtMillis
            )
        }

        // Null only when the node has neither a direct nor a relay share link.
        return when (preferredMode) {
            PublicRouteMode.DIRECT -> direct ?: relay
            PublicRouteMode.RELAY -> relay ?: direct
        }
    }

    /**
     * The primary mode leads even when the profile would order it second. Example: primary RELAY
     * under NORMAL gives [RELAY, DIRECT].
     */
    private fun candidateModeOrder(
        node: PublicNode,
        profile: PublicDpiProfile,
        primary: PublicRouteMode?
    ): List<PublicRouteMode> {
        val modes = availableModes(node)
        val ordered = linkedSetOf<PublicRouteMode>()
        primary?.let(ordered::add)
        when (profile) {
            PublicDpiProfile.NORMAL -> {
                ordered.add(PublicRouteMode.DIRECT)
                ordered.add(PublicRouteMode.RELAY)
            }
            PublicDpiProfile.STABLE,
            PublicDpiProfile.AGGRESSIVE -> {
                ordered.add(PublicRouteMode.RELAY)
                ordered.add(PublicRouteMode.DIRECT)
            }
        }
        // Modes the node does not offer are dropped after ordering.
        return ordered.filter { it in modes }.distinct()
    }

    // Lifecycle state weight plus a bonus for the routes the profile favours.
    private fun scoreNode(node: PublicNode, profile: PublicDpiProfile): Int {
        // Lowercasing makes the match case-insensitive; a null or unlisted state scores 10.
        val stateScore = when (node.lifecycleState?.lowercase()) {
            "down", "offline" -> 0
            "ready", "online", "active" -> 40
            "degraded" -> 15
            else -> 10
        }
        val hasDirect = if (!node.uri.isNullOrBlank() || !node.directConfigJson.isNullOrBlank()) 1 else 0
        val hasRelay = if (!node.relayUri.isNullOrBlank() || !node.relayConfigJson.isNullOrBlank()) 1 else 0
        // Example under AGGRESSIVE: a node with both routes gets 8+1=9 extra, and a node with only
        // a direct route gets 1.
        val profileScore = when (profile) {
            PublicDpiProfile.NORMAL -> hasDirect * 4 + hasRelay * 2
            PublicDpiProfile.STABLE -> hasRelay * 5 + hasDirect * 2
            PublicDpiProfile.AGGRESSIVE -> hasRelay * 8 + hasDirect
        }
        return stateScore + profileScore
    }

    /**
     * Each call opens the same named file through SecurePrefs.
     */
    private fun prefs(context: Context) = SecurePrefs.open(context, PREFS_NAME)
}
