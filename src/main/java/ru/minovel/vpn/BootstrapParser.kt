/*
 * Turns a bootstrap JSON string into a BootstrapPayload in one pass. parse reads the top-level
 * object and hands each nested object or array to a private mapper for that type, and two
 * JSONArray helpers turn optional arrays into lists. The object keeps no state, so calls do not
 * affect each other. Only client, profiles, profiles.public and profiles.corp are required; other
 * keys are read leniently with defaults, blank text mostly becomes null, and non-positive ids,
 * ports and sizes become null.
 */
package ru.minovel.vpn

import org.json.JSONArray
import org.json.JSONObject

object BootstrapParser {
    /**
     * Throws JSONException when raw is not a JSON object, or when any of the four required objects
     * is missing or not an object, so a caller never gets a partly built payload.
     */
    fun parse(raw: String): BootstrapPayload {
        val root = JSONObject(raw)
        val client = root.getJSONObject("client")
        val profiles = root.getJSONObject("profiles")
        val publicJson = profiles.getJSONObject("public")
        // publicJson and corpJson are also read by the workspace fallback below, so both must be
        // fetched before the payload is built.
        val corpJson = profiles.getJSONObject("corp")

        // Without a workspace object, the defaults are derived from the profiles: a readiness flag
        // is true only when that profile's nodes is an array with at least one element, so a nodes
        // value of [] or a missing key gives false. Default node ids use takeIf, so a missing key,
        // which optInt reads as 0, and any zero or negative id both end as null; for example, 7
        // stays 7.
        return BootstrapPayload(
            client = BootstrapClient(
                id = client.optInt("id"),
                name = client.optString("name"),
                displayName = client.stringOrNull("display_name"),
                slug = client.stringOrNull("slug"),
            ),
            workspace = root.optJSONObject("workspace")?.let(::parseWorkspaceDefaults) ?: WorkspaceDefaults(
                autoEnterService = "vpn_home",
                autoStartPrivate = false,
                embeddedPublicReady = publicJson.optJSONArray("nodes")?.length()?.let { it > 0 } == true,
                embeddedPrivateReady = corpJson.optJSONArray("nodes")?.length()?.let { it > 0 } == true,
            ),
            corpEnabled = root.optBoolean("corp_enabled"),
            vpnOnly = root.optBoolean("vpn_only", false),
            uiMode = root.stringOrNull("ui_mode"),
            defaultPublicNodeId = root.optInt("default_public_node_id").takeIf { it > 0 },
            defaultCorpNodeId = root.optInt("default_corp_node_id").takeIf { it > 0 },
            defaultConnectMode = BootstrapConnectMode.fromWireValue(root.stringOrNull("default_connect_mode")),
            appBootstrapUrl = root.stringOrNull("app_bootstrap_url"),
            appStartUrl = root.stringOrNull("app_start_url"),
            appDeepLink = root.stringOrNull("app_deep_link"),
            supportUrl = root.stringOrNull("support_url"),
            chat = root.optJSONObject("chat")?.let(::parseChatConfig),
            push = root.optJSONObject("push")?.let(::parsePushConfig),
            services = root.optJSONArray("services").toList {
                // Entries of services that are not JSON objects are dropped by toList, so the
                // result can be shorter than the array.
                parseService(it)
            },
            nodes = root.optJSONArray("nodes").toList {
                // These are summaries for listing nodes; the per-profile lists below carry
                // connection data such as uris, endpoints and configs.
                parseNodeSummary(it)
            },
            publicProfile = PublicProfile(
                enabled = publicJson.optBoolean("enabled"),
                transport = publicJson.optString("transport"),
                subscriptionUrl = publicJson.stringOrNull("subscription_url"),
                nodeLabels = publicJson.optJSONArray("node_labels").stringList(),
                nodes = publicJson.optJSONArray("nodes").toList {
                    // Each public node is parsed on its own, and its direct and relay endpoints
                    // are built only when present as objects.
                    parsePublicNode(it)
                },
            ),
            corpProfile = CorpProfile(
                enabled = corpJson.optBoolean("enabled"),
                transport = corpJson.optString("transport"),
                subscriptionUrl = corpJson.stringOrNull("subscription_url"),
                dnsVip = corpJson.stringOrNull("dns_vip"),
                allowedIps = corpJson.optJSONArray("allowed_ips").stringList(),
                nodeLabels = corpJson.optJSONArray("node_labels").stringList(),
                nodes = corpJson.optJSONArray("nodes").toList {
                    parseCorpNode(it)
                },
            ),
        )
    }

    /**
     * Missing booleans read as false, so a chat object with no enabled key counts as disabled, and
     * a missing push_providers array gives an empty list.
     */
    private fun parseChatConfig(obj: JSONObject): ChatConfig =
        ChatConfig(
            enabled = obj.optBoolean("enabled"),
            title = obj.stringOrNull("title"),
            homeUrl = obj.stringOrNull("home_url"),
            sessionBootstrapUrl = obj.stringOrNull("session_bootstrap_url"),
            apiUrl = obj.stringOrNull("api_url"),
            pushEnabled = obj.optBoolean("push_enabled"),
            pushProviders = obj.optJSONArray("push_providers").stringList(),
        )

    private fun parsePushConfig(obj: JSONObject): PushConfig =
        PushConfig(
            enabled = obj.optBoolean("enabled"),
            providers = obj.optJSONArray("providers").stringList(),
            registerUrl = obj.stringOrNull("register_url"),
            unregisterUrl = obj.stringOrNull("unregister_url"),
        )

    /**
     * url is never null, because every absent case of stringOrNull becomes an empty string, while
     * the other optional text fields become null. sizeBytes and updatedAtUnix become null when
     * missing, zero or negative, e.g. size_bytes 0 gives null.
     */
    private fun parseService(obj: JSONObject): AppService =
        AppService(
            id = obj.optString("id"),
            title = obj.optString("title"),
            kind = obj.optString("kind"),
            url = obj.stringOrNull("url") ?: "",
            description = obj.optString("description").ifBlank { null },
            primary = obj.optBoolean("primary"),
            surface = obj.optString("surface").ifBlank { null },
            category = obj.optString("category").ifBlank { null },
            filename = obj.optString("filename").ifBlank { null },
            sizeBytes = obj.optLong("size_bytes").takeIf { it > 0L },
            sha256 = obj.optString("sha256").ifBlank { null },
            updatedAt = obj.optString("updated_at").ifBlank { null },
            updatedAtUnix = obj.optLong("updated_at_unix").takeIf { it > 0L },
        )

    private fun parseNodeSummary(obj: JSONObject): NodeSummary =
        NodeSummary(
            nodeId = obj.optInt("node_id"),
            name = obj.optString("name"),
            country = obj.optString("country").ifBlank { null },
            hostname = obj.optString("hostname").ifBlank { null },
            lifecycleState = obj.optString("lifecycle_state").ifBlank { null },
            transports = obj.optJSONArray("transports").stringList(),
            corpCapable = obj.optBoolean("corp_capable"),
        )

    /**
     * Blank optional strings become null through ifBlank, but name, label and transport stay as
     * empty strings when missing, so callers can rely on them being non-null.
     */
    private fun parsePublicNode(obj: JSONObject): PublicNode =
        PublicNode(
            nodeId = obj.optInt("node_id"),
            name = obj.optString("name"),
            country = obj.optString("country").ifBlank { null },
            label = obj.optString("label"),
            lifecycleState = obj.optString("lifecycle_state").ifBlank { null },
            transport = obj.optString("transport"),
            uri = obj.optString("uri").ifBlank { null },
            directEndpoint = obj.optJSONObject("direct_endpoint")?.let(::parsePublicEndpoint),
            relayEndpoint = obj.optJSONObject("relay_endpoint")?.let(::parsePublicEndpoint),
            relayUri = obj.optString("relay_uri").ifBlank { null },
            directConfigJson = obj.optString("direct_config_json").ifBlank { null },
            relayConfigJson = obj.optString("relay_config_json").ifBlank { null },
        )

    private fun parseCorpNode(obj: JSONObject): CorpNode =
        CorpNode(
            nodeId = obj.optInt("node_id"),
            name = obj.optString("name"),
            country = obj.optString("country").ifBlank { null },
            label = obj.optString("label"),
            lifecycleState = obj.optString("lifecycle_state").ifBlank { null },
            transport = obj.optString("transport"),
            uri = obj.optString("uri").ifBlank { null },
            configB64 = obj.optString("config_b64").ifBlank { null },
            configIni = obj.optString("config_ini").ifBlank { null },
            endpoint = obj.optJSONObject("endpoint")?.let {
                // Port 0, a negative port or a missing port all give null, and a blank host gives
                // null. The endpoint itself is null only when the key is absent or not an object.
                CorpEndpoint(
                    host = it.optString("host").ifBlank { null },
                    port = it.optInt("port").takeIf { port -> port > 0 },
                )
            },
            dnsVip = obj.optString("dns_vip").ifBlank { null },
            allowedIps = obj.optJSONArray("allowed_ips").stringList(),
        )

    private fun parsePublicEndpoint(obj: JSONObject): PublicEndpoint =
        PublicEndpoint(
            host = obj.optString("host").ifBlank { null },
            port = obj.optInt("port").takeIf { it > 0 },
            sni = obj.optString("sni").ifBlank { null },
            publicKey = obj.optString("public_key").ifBlank { null },
            shortId = obj.optString("short_id").ifBlank { null },
            fingerprint = obj.optString("fingerprint").ifBlank { null },
            flow = obj.optString("flow").ifBlank { null },
            security = obj.optString("security").ifBlank { null },
            type = obj.optString("type").ifBlank { null },
        )

    /**
     * Used only when workspace is present. A blank auto_enter_service then yields null rather than
     * the fallback service, and the readiness flags come straight from the JSON rather than from
     * node counts.
     */
    private fun parseWorkspaceDefaults(obj: JSONObject): WorkspaceDefaults =
        WorkspaceDefaults(
            autoEnterService = obj.optString("auto_enter_service").ifBlank { null },
            autoStartPrivate = obj.optBoolean("auto_start_private"),
            embeddedPublicReady = obj.optBoolean("embedded_public_ready"),
            embeddedPrivateReady = obj.optBoolean("embedded_private_ready"),
        )

    /**
     * Keeps order and drops blank entries, e.g. ["a", "", " "] gives ["a"]. Non-string entries
     * come back as their text form from optString, and a missing array gives an empty list.
     */
    private fun JSONArray?.stringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    /**
     * Keeps order and calls map only for object entries, so for [{...}, 5, {...}] map runs twice.
     * A null array gives an empty list.
     */
    private fun <T> JSONArray?.toList(map: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { add(map(it)) }
            }
        }
    }

    // Missing, JSON null, blank and the literal text "null" all count as absent.
    private fun JSONObject.stringOrNull(name: String): String? {
        // The key checks run before optString, so a missing key and a JSON null both return null
        // before any text is compared.
        if (!has(name) || isNull(name)) return null
        val value = optString(name)
        return value.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }
}
