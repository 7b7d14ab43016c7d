/*
 * Checks, without any activity, the rules beneath profile loading: how
 * BootstrapRepository.resolveBootstrapUrl turns input into a bootstrap URL, what BootstrapParser
 * rejects and which defaults it fills, and how WorkspaceStore orders, replaces, caps, activates,
 * removes and migrates saved workspaces. The store tests build envelopes through the real parser
 * and read the store back as name and active pairs. The encryption test registers
 * TestAndroidKeyStore, a JVM provider named AndroidKeyStore whose Store and Generator share one
 * key map. That lets SecurePrefs encrypt on the JVM, and the provider is removed again in finally.
 */
package ru.minovel.vpn

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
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
        // Blank input resolves to an empty string, not to a URL.
        assertEquals("", BootstrapRepository.resolveBootstrapUrl("  "))
        // A bare token is trimmed and placed on a default host.
        assertEquals("https://bootstrap.example/app/v1/bootstrap/t1", BootstrapRepository.resolveBootstrapUrl(" t1 "))
        // The onboarding path /app/start/<token> becomes /app/v1/bootstrap/<token> on the same
        // host, and a bootstrap URL is returned as it is.
        assertEquals(bootstrap, BootstrapRepository.resolveBootstrapUrl("https://h.example/app/start/t1"))
        assertEquals(bootstrap, BootstrapRepository.resolveBootstrapUrl(bootstrap))
        val encoded = URLEncoder.encode("https://h.example/app/start/t1", "UTF-8")
        // In a minovel link, the url parameter is decoded and resolved again, and other parameters
        // such as src are ignored.
        assertEquals(bootstrap, BootstrapRepository.resolveBootstrapUrl("minovel://open?src=qr&url=$encoded"))
        assertEquals("https://bootstrap.example/app/v1/bootstrap/t1", BootstrapRepository.resolveBootstrapUrl("minovel://open?url=t1"))
        // A minovel link without a url parameter resolves to an empty string.
        assertEquals("", BootstrapRepository.resolveBootstrapUrl("minovel://open?token=t1"))
        assertThrows(IllegalArgumentException::class.java) { BootstrapRepository.fetchEnvelope(" ") }
    }

    @Test
    fun parserRequiresClientAndBothProfilesAndFillsDefaults() {
        val minimal = """{"client":{"name":"Acme"},"profiles":{"public":{"nodes":[{"node_id":1}]},"corp":{"nodes":[]}}}"""
        // Each pass removes one required part from a fresh copy. For "profiles.public", the key
        // "public" is removed from profiles. For "client", which has no dot, substringAfter
        // returns the whole string, so "client" is removed from the root. The path also serves as
        // the failure message.
        for (path in listOf("client", "profiles", "profiles.public", "profiles.corp")) {
            val root = JSONObject(minimal)
            val parent = if (path.contains('.')) root.getJSONObject("profiles") else root
            parent.remove(path.substringAfter('.'))
            assertThrows(path, JSONException::class.java) { BootstrapParser.parse(root.toString()) }
        }
        assertThrows(JSONException::class.java) { BootstrapParser.parse("not json") }

        val payload = BootstrapParser.parse(minimal)
        // Expected defaults when no workspace object is given.
        assertEquals(WorkspaceDefaults("vpn_home", false, true, false), payload.workspace)
        // A missing client id becomes 0, and the other optional client fields become null.
        assertEquals(BootstrapClient(0, "Acme", null, null), payload.client)
        assertEquals(listOf(false, false, null, null, null, null, null), listOf(payload.corpEnabled, payload.vpnOnly,
            payload.defaultPublicNodeId, payload.defaultConnectMode, payload.appStartUrl, payload.push, payload.chat))
        assertEquals(1, payload.publicProfile.nodes.single().nodeId)

        // Edge values: a blank auto_enter_service, a default public node id of 0, the string
        // "null" for app_start_url, and a blank push provider.
        val withWorkspace = JSONObject(minimal)
            .put("workspace", JSONObject().put("auto_enter_service", " ").put("embedded_private_ready", true))
            .put("default_public_node_id", 0).put("default_corp_node_id", 7)
            .put("default_connect_mode", "dual").put("app_start_url", "null")
            .put("push", JSONObject().put("register_url", "https://h.example/push").put("providers", JSONArray(listOf("a", " "))))
        val custom = BootstrapParser.parse(withWorkspace.toString())
        // Once a workspace object is present, the blank service is read as null and the third flag
        // is false instead of the default true. The fourth flag turns true together with
        // embedded_private_ready.
        assertEquals(WorkspaceDefaults(null, false, false, true), custom.workspace)
        // A public node id of 0 reads as null while 7 is kept, and the text "null" reads as no
        // start URL.
        assertEquals(listOf(null, 7, BootstrapConnectMode.DUAL, null),
            listOf(custom.defaultPublicNodeId, custom.defaultCorpNodeId, custom.defaultConnectMode, custom.appStartUrl))
        // The blank provider is dropped, leaving ["a"]. The first field stays false even though a
        // register_url is given.
        assertEquals(PushConfig(false, listOf("a"), "https://h.example/push", null), custom.push)
    }

    private fun envelope(url: String, name: String): BootstrapEnvelope {
        // Both profiles are empty objects, the least the parser accepts here.
        val raw = """{"client":{"id":1,"name":"$name"},"profiles":{"public":{},"corp":{}}}"""
        // Each save is stamped with the current time; a short pause keeps the stamps distinct.
        Thread.sleep(2)
        return BootstrapEnvelope(resolvedUrl = url, rawJson = raw, payload = BootstrapParser.parse(raw))
    }

    private fun listed() = WorkspaceStore.list(app).map { it.clientName to it.isActive }

    @Test
    fun storeListsNewestFirstReplacesByUrlKeepsTwelveAndMovesTheActiveOne() {
        // An empty store has no active workspace.
        assertNull(WorkspaceStore.activeWorkspace(app))
        WorkspaceStore.save(app, envelope("https://a", "A"))
        WorkspaceStore.save(app, envelope("https://b", "B"))
        // Newest first, and the latest save becomes active.
        assertEquals(listOf("B" to true, "A" to false), listed())
        // Saving an existing URL replaces that entry and moves it to the front instead of adding a
        // third entry.
        WorkspaceStore.save(app, envelope("https://a", "A2"))
        assertEquals(listOf("A2" to true, "B" to false), listed())
        assertEquals("A2", WorkspaceStore.cachedPayload(app, "https://a")!!.client.name)

        // An unknown URL gives null and leaves the active entry unchanged.
        assertNull(WorkspaceStore.setActive(app, "https://unknown"))
        assertEquals("https://a", WorkspaceStore.activeWorkspace(app)!!.bootstrapUrl)
        // setActive returns the entry it activated. The order stays as saved: A2 is still listed
        // first.
        assertEquals("B", WorkspaceStore.setActive(app, "https://b")!!.clientName)
        assertEquals(listOf("A2" to false, "B" to true), listed())

        // Removing an inactive one keeps the active one; removing the active one promotes the newest left.
        WorkspaceStore.save(app, envelope("https://c", "C"))
        WorkspaceStore.setActive(app, "https://b")
        // remove returns the workspace that is active after the removal. Removing inactive A
        // leaves B active.
        assertEquals("B", WorkspaceStore.remove(app, "https://a")!!.clientName)
        // Removing active B promotes C, the newest entry left.
        assertEquals("C", WorkspaceStore.remove(app, "https://b")!!.clientName)
        assertEquals(listOf("C" to true), listed())
        // Removing the last entry gives null and leaves no active workspace.
        assertNull(WorkspaceStore.remove(app, "https://c"))
        assertEquals(emptyList<Any>(), listed())
        assertNull(WorkspaceStore.activeWorkspace(app))

        // Thirteen saves against a cap of twelve: the oldest, W1, is dropped, and the last saved,
        // W13, is active.
        for (i in 1..13) WorkspaceStore.save(app, envelope("https://w$i", "W$i"))
        val kept = WorkspaceStore.list(app)
        assertEquals((13 downTo 2).map { "W$it" }, kept.map { it.clientName })
        assertEquals("W13", kept.single { it.isActive }.clientName)
    }

    @Test
    fun storeMigratesTheLegacySingleWorkspace() {
        // display_name is preferred over name for clientName, which is why "Legacy Co" is listed.
        val raw = """{"client":{"name":"Legacy","display_name":"Legacy Co"},"profiles":{"public":{},"corp":{}}}"""
        // Writes the old single-workspace keys. commit is synchronous, so the listing below reads
        // them and migrates them into a one-entry list.
        SecurePrefs.open(app, "minovel_workspace").edit()
            .putString("bootstrap_url", "https://legacy").putString("bootstrap_json", raw).commit()
        assertEquals(listOf("Legacy Co" to true), listed())
        assertEquals("https://legacy", WorkspaceStore.activeWorkspace(app)!!.bootstrapUrl)
    }

    @Test
    fun storeOpensEncryptedAndTakesOverThePlainValuesOfItsFile() {
        // The provider is registered for this test only, so the other tests run without a
        // keystore.
        Security.addProvider(TestAndroidKeyStore())
        try {
            val raw = """{"client":{"name":"Plain"},"profiles":{"public":{},"corp":{}}}"""
            // The plain file under the same name that SecurePrefs opens.
            val file = app.getSharedPreferences("minovel_workspace", Context.MODE_PRIVATE)
            file.edit().putString("bootstrap_url", "https://plain").putString("bootstrap_json", raw).commit()
            assertEquals(listOf("Plain" to true), listed())
            // After the takeover, the store reports itself as encrypted.
            assertTrue(SecurePrefs.status(app, "minovel_workspace").encrypted)
            // The plain value must be removed from the file; on failure, the message lists the
            // keys that remain.
            assertFalse(file.all.keys.toString(), file.contains("bootstrap_json"))
            // Reopened with its keysets still in the file, the store reads what it encrypted.
            SecurePrefs.clearCache()
            assertEquals(listOf("Plain" to true), listed())
        } finally {
            // Removed by name, undoing the addProvider call above.
            Security.removeProvider("AndroidKeyStore")
        }
    }
}

/** An AndroidKeyStore for the JVM: the AES keys that its KeyGenerator makes are kept in memory under their alias. */
internal class TestAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore for tests") {
    init {
        // JCA creates these classes by reflection from their names, so Store and Generator are
        // nested classes with public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored. Entries live only in the shared keys map.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Loading does nothing. Keys therefore survive new KeyStore instances and persist for the
         * whole JVM unless they are removed.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Only secret keys passed as Key objects can be stored; the certificate chain is ignored.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        /**
         * Only a KeyGenParameterSpec is accepted here.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * keySize is in bits, so 256 gives 32 random bytes. The key is stored under the spec's
         * alias, so the keystore later returns this same key for that alias.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES").also { keys[spec.keystoreAlias] = it }
    }

    companion object {
        /**
         * Shared by every Store and Generator instance, which is how a generated key becomes
         * visible to the keystore.
         */
        val keys = ConcurrentHashMap<String, Key>()
    }
}
