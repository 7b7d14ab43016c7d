package ru.minovel.vpn

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rules the profile-loading jobs rest on: URL resolution, the parser's required parts and defaults, the store. */
@RunWith(ProviderInstallingTestRunner::class)
class WorkspaceRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun resolveBootstrapUrlHandlesTokensOnboardingAndBootstrapUrlsAndMinovelLinks() {
        val bootstrap = "https://h.example/app/v1/bootstrap/t1"
        assertEquals("", BootstrapRepository.resolveBootstrapUrl("  "))
        assertEquals("https://bootstrap.example/app/v1/bootstrap/t1", BootstrapRepository.resolveBootstrapUrl(" t1 "))
        assertEquals(bootstrap, BootstrapRepository.resolveBootstrapUrl("https://h.example/app/start/t1"))
        assertEquals(bootstrap, BootstrapRepository.resolveBootstrapUrl(bootstrap))
        val encoded = URLEncoder.encode("https://h.example/app/start/t1", "UTF-8")
        assertEquals(bootstrap, BootstrapRepository.resolveBootstrapUrl("minovel://open?src=qr&url=$encoded"))
        assertEquals("https://bootstrap.example/app/v1/bootstrap/t1", BootstrapRepository.resolveBootstrapUrl("minovel://open?url=t1"))
        assertEquals("", BootstrapRepository.resolveBootstrapUrl("minovel://open?token=t1"))
        assertThrows(IllegalArgumentException::class.java) { BootstrapRepository.fetchEnvelope(" ") }
    }

    @Test
    fun parserRequiresClientAndBothProfilesAndFillsDefaults() {
        val minimal = """{"client":{"name":"Acme"},"profiles":{"public":{"nodes":[{"node_id":1}]},"corp":{"nodes":[]}}}"""
        for (path in listOf("client", "profiles", "profiles.public", "profiles.corp")) {
            val root = JSONObject(minimal)
            val parent = if (path.contains('.')) root.getJSONObject("profiles") else root
            parent.remove(path.substringAfter('.'))
            assertThrows(path, JSONException::class.java) { BootstrapParser.parse(root.toString()) }
        }
        assertThrows(JSONException::class.java) { BootstrapParser.parse("not json") }

        val payload = BootstrapParser.parse(minimal)
        assertEquals(WorkspaceDefaults("vpn_home", false, true, false), payload.workspace)
        assertEquals(BootstrapClient(0, "Acme", null, null), payload.client)
        assertEquals(listOf(false, false, null, null, null, null, null), listOf(payload.corpEnabled, payload.vpnOnly,
            payload.defaultPublicNodeId, payload.defaultConnectMode, payload.appStartUrl, payload.push, payload.chat))
        assertEquals(1, payload.publicProfile.nodes.single().nodeId)

        val withWorkspace = JSONObject(minimal)
            .put("workspace", JSONObject().put("auto_enter_service", " ").put("embedded_private_ready", true))
            .put("default_public_node_id", 0).put("default_corp_node_id", 7)
            .put("default_connect_mode", "dual").put("app_start_url", "null")
            .put("push", JSONObject().put("register_url", "https://h.example/push").put("providers", JSONArray(listOf("a", " "))))
        val custom = BootstrapParser.parse(withWorkspace.toString())
        assertEquals(WorkspaceDefaults(null, false, false, true), custom.workspace)
        assertEquals(listOf(null, 7, BootstrapConnectMode.DUAL, null),
            listOf(custom.defaultPublicNodeId, custom.defaultCorpNodeId, custom.defaultConnectMode, custom.appStartUrl))
        assertEquals(PushConfig(false, listOf("a"), "https://h.example/push", null), custom.push)
    }

    private fun envelope(url: String, name: String): BootstrapEnvelope {
        val raw = """{"client":{"id":1,"name":"$name"},"profiles":{"public":{},"corp":{}}}"""
        // Each save is stamped with the current time; a short pause keeps the stamps distinct.
        Thread.sleep(2)
        return BootstrapEnvelope(resolvedUrl = url, rawJson = raw, payload = BootstrapParser.parse(raw))
    }

    private fun listed() = WorkspaceStore.list(app).map { it.clientName to it.isActive }

    @Test
    fun storeListsNewestFirstReplacesByUrlKeepsTwelveAndMovesTheActiveOne() {
        assertNull(WorkspaceStore.activeWorkspace(app))
        WorkspaceStore.save(app, envelope("https://a", "A"))
        WorkspaceStore.save(app, envelope("https://b", "B"))
        assertEquals(listOf("B" to true, "A" to false), listed())
        WorkspaceStore.save(app, envelope("https://a", "A2"))
        assertEquals(listOf("A2" to true, "B" to false), listed())
        assertEquals("A2", WorkspaceStore.cachedPayload(app, "https://a")!!.client.name)

        assertNull(WorkspaceStore.setActive(app, "https://unknown"))
        assertEquals("https://a", WorkspaceStore.activeWorkspace(app)!!.bootstrapUrl)
        assertEquals("B", WorkspaceStore.setActive(app, "https://b")!!.clientName)
        assertEquals(listOf("A2" to false, "B" to true), listed())

        // Removing an inactive one keeps the active one; removing the active one promotes the newest left.
        WorkspaceStore.save(app, envelope("https://c", "C"))
        WorkspaceStore.setActive(app, "https://b")
        assertEquals("B", WorkspaceStore.remove(app, "https://a")!!.clientName)
        assertEquals("C", WorkspaceStore.remove(app, "https://b")!!.clientName)
        assertEquals(listOf("C" to true), listed())
        assertNull(WorkspaceStore.remove(app, "https://c"))
        assertEquals(emptyList<Any>(), listed())
        assertNull(WorkspaceStore.activeWorkspace(app))

        for (i in 1..13) WorkspaceStore.save(app, envelope("https://w$i", "W$i"))
        val kept = WorkspaceStore.list(app)
        assertEquals((13 downTo 2).map { "W$it" }, kept.map { it.clientName })
        assertEquals("W13", kept.single { it.isActive }.clientName)
    }

    @Test
    fun storeMigratesTheLegacySingleWorkspace() {
        val raw = """{"client":{"name":"Legacy","display_name":"Legacy Co"},"profiles":{"public":{},"corp":{}}}"""
        SecurePrefs.open(app, "minovel_workspace").edit()
            .putString("bootstrap_url", "https://legacy").putString("bootstrap_json", raw).commit()
        assertEquals(listOf("Legacy Co" to true), listed())
        assertEquals("https://legacy", WorkspaceStore.activeWorkspace(app)!!.bootstrapUrl)
    }
}
