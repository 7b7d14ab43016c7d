/*
 * Holds the bootstrap settings as one immutable value; BootstrapRepository.fetchEnvelope builds it
 * through BootstrapParser.parse and fetch returns it alone.
 */
package ru.minovel.vpn

/**
 * Nullable fields may hold no value, but client, workspace, both profiles and the two lists are
 * always required.
 */
data class BootstrapPayload(
    val client: BootstrapClient,
    val workspace: WorkspaceDefaults,
    val corpEnabled: Boolean,
    val vpnOnly: Boolean,
    val uiMode: String?,
    val defaultPublicNodeId: Int?,
    val defaultCorpNodeId: Int?,
    val defaultConnectMode: BootstrapConnectMode?,
    val appBootstrapUrl: String?,
    val appStartUrl: String?,
    val appDeepLink: String?,
    val supportUrl: String?,
    val chat: ChatConfig?,
    val push: PushConfig?,
    val services: List<AppService>,
    val nodes: List<NodeSummary>,
    val publicProfile: PublicProfile,
    val corpProfile: CorpProfile,
)
