/*
 * Remembers which public node, route mode and DPI profile were last recorded for each network the
 * device uses, so a later connection on the same network can pick them again. The network is
 * identified by a key built from ConnectivityManager data. Records are stored as a JSON array in a
 * SecurePrefs store, with at most one record per key, at most twelve in total, and none older than
 * 21 days. rememberCurrentRoute merges a new record in and rewrites the whole list,
 * currentCandidate reads it back for matching, and clear wipes the store.
 */
package ru.minovel.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

object PublicNetworkMemoryManager {
    /**
     * clear() empties this entire store, not only the KEY_RECORDS entry.
     */
    private const val PREFS = "minovel_public_network_memory"
    private const val KEY_RECORDS = "records"
    /**
     * Records are deduplicated by network key, so this also caps how many distinct networks are
     * remembered.
     */
    private const val MAX_RECORDS = 12
    /**
     * 21 × 24 × 60 × 60 × 1000 = 1,814,400,000 ms, computed as Long.
     */
    private const val MAX_AGE_MS = 21L * 24 * 60 * 60 * 1000

    /**
     * Does nothing when no network key can be built.
     */
    fun rememberCurrentRoute(context: Context, plan: PublicAccessPlan, profile: PublicDpiProfile) {
        val networkKey = currentNetworkKey(context) ?: return
        val now = System.currentTimeMillis()
        // The order matters: distinctBy keeps the first record per key, so sorting newest-first
        // beforehand makes the freshest record win. For example, an old record for key K and the
        // new one for K leave only the new one. Records with a future timestamp pass the age
        // filter because the difference is negative.
        val records = read(context)
            .plus(
                PublicNetworkMemoryRecord(
                    networkKey = networkKey,
                    nodeId = plan.node.nodeId,
                    mode = plan.mode,
                    profile = profile,
                    updatedAt = now
                )
            )
            .filter { now - it.updatedAt <= MAX_AGE_MS }
            .sortedByDescending { it.updatedAt }
            .distinctBy { it.networkKey }
            .take(MAX_RECORDS)
        // Replaces the whole stored list rather than appending.
        write(context, records)
    }

    /**
     * Returns the newest unexpired record for the current network whose node is still offered in
     * the payload, or null.
     */
    fun currentCandidate(context: Context, payload: BootstrapPayload?): PublicNetworkMemoryRecord? {
        val networkKey = currentNetworkKey(context) ?: return null
        val nodeIds = payload?.publicProfile?.nodes?.map { it.nodeId }?.toSet().orEmpty()
        // A null payload, profile or node list gives an empty set, so nothing is returned.
        if (nodeIds.isEmpty()) return null
        val now = System.currentTimeMillis()
        // Expiry is checked again here because stored records are only pruned when
        // rememberCurrentRoute writes.
        return read(context)
            .asSequence()
            .filter { now - it.updatedAt <= MAX_AGE_MS }
            .filter { it.networkKey == networkKey && nodeIds.contains(it.nodeId) }
            .maxByOrNull { it.updatedAt }
    }

    // Builds a key "transports|interface|address|dns" for the preferred non-VPN internet network
    // (wifi over ethernet over cellular over anything else).
    fun currentNetworkKey(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        return cm.allNetworks
            .mapNotNull { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
                // VPN networks are skipped so an active tunnel never becomes the key.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
                val props = cm.getLinkProperties(network) ?: return@mapNotNull null
                // A network with several transports lists them all; sorting below makes the joined
                // order stable, such as "eth+wifi".
                val transports = buildList {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cell")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("eth")
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bt")
                }.ifEmpty { listOf("other") }
                // Missing interface, address or DNS become empty segments, so the key is still
                // formed.
                val iface = props.interfaceName.orEmpty()
                val addr = props.linkAddresses.firstNonLinkLocalAddress()?.hostAddress.orEmpty()
                val dns = props.dnsServers.firstOrNull()?.hostAddress.orEmpty()
                NetworkFingerprint(
                    key = "${transports.sorted().joinToString("+")}|$iface|$addr|$dns",
                    score = when {
                        transports.contains("wifi") -> 40
                        transports.contains("eth") -> 30
                        transports.contains("cell") -> 20
                        else -> 10
                    }
                )
            }
            .maxByOrNull { it.score }
            ?.key
            ?.takeIf { it.isNotBlank() }
    }

    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS).edit().clear().apply()
    }

    /**
     * Returns an empty list for missing or blank data.
     */
    private fun read(context: Context): List<PublicNetworkMemoryRecord> {
        val raw = SecurePrefs.open(context, PREFS).getString(KEY_RECORDS, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (idx in 0 until array.length()) {
                    val item = array.optJSONObject(idx) ?: continue
                    val record = PublicNetworkMemoryRecord(
                        networkKey = item.optString("network_key"),
                        nodeId = item.optInt("node_id"),
                        mode = PublicRouteMode.fromWireValue(item.optString("mode")) ?: continue,
                        profile = PublicDpiProfile.fromWireValue(item.optString("profile")) ?: PublicDpiProfile.NORMAL,
                        updatedAt = item.optLong("updated_at")
                    )
                    // optString yields "" and optInt yields 0 for absent fields, so those entries
                    // are rejected.
                    if (record.networkKey.isNotBlank() && record.nodeId > 0) add(record)
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun write(context: Context, records: List<PublicNetworkMemoryRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject()
                    .put("network_key", record.networkKey)
                    .put("node_id", record.nodeId)
                    .put("mode", record.mode.wireValue)
                    .put("profile", record.profile.wireValue)
                    .put("updated_at", record.updatedAt)
            )
        }
        // apply() commits asynchronously.
        SecurePrefs.open(context, PREFS).edit().putString(KEY_RECORDS, array.toString()).apply()
    }

    /**
     * Picks the first address, in LinkProperties order, that is not loopback, link-local or
     * wildcard.
     */
    private fun List<LinkAddress>.firstNonLinkLocalAddress(): InetAddress? =
        firstOrNull { item ->
            val address = item.address
            !address.isLoopbackAddress &&
                !address.isLinkLocalAddress &&
                !address.isAnyLocalAddress
        }?.address

    private data class NetworkFingerprint(
        val key: String,
        val score: Int
    )
}
