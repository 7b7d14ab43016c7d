package ru.minovel.vpn

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(ProviderInstallingTestRunner::class)
class DiagnosticsJobTest {
    private val app = RuntimeEnvironment.getApplication()


    /** The demo data folder with extra services (JSON objects) put in front of the demo's own. */
    private fun dataWith(vararg services: String, startUrl: String? = null): File {
        // Recording the folder here lets clearSettings delete it even when the test fails.
        val data = Files.createTempDirectory("diagnostics").toFile().also { folders += it }
        File("stubs/backend/demo").copyRecursively(data)
        val json = File(data, "demo.json")
        // This depends on demo.json holding exactly `"services": [`; if that text is absent,
        // replace changes nothing. Each service gets a trailing comma so it sits before the demo's
        // first entry.
        var text = json.readText().replace("\"services\": [", "\"services\": [" + services.joinToString("") { "$it," })
        // The start URL is inserted as a new key just before corp_enabled.
        if (startUrl != null) text = text.replace("\"corp_enabled\"", "\"app_start_url\": \"$startUrl\", \"corp_enabled\"")
        json.writeText(text)
        return data
    }

    private val folders = mutableListOf<File>()

    @After
    fun clearSettings() {
        folders.forEach { it.deleteRecursively() }
        // System properties are process-wide, so leaving them set would redirect sending in later
        // tests.
        System.clearProperty("minovel.diagnostics.url")
        System.clearProperty("minovel.diagnostics.internal_url")
    }

    @Test
    fun diagnosticsReportsCopiesSharesAndSends() {
        // The escaped \${BASE_URL} writes the literal placeholder into demo.json instead of a
        // Kotlin interpolation.
        val data = dataWith("{\"id\": \"vpn_landing\", \"title\": \"Portal\", \"kind\": \"vpn_landing\", \"url\": \"\${BASE_URL}/files/portal.html\"}")
        BackendStandInProcess(data).use { backend ->
            val dead = "http://127.0.0.1:${backend.state().getInt("dead_port")}/api/app/diagnostics"
            System.setProperty("minovel.diagnostics.url", dead)
            System.setProperty("minovel.diagnostics.internal_url", backend.baseUrl + "/api/app/diagnostics")
            // Opening MainActivity with the bootstrap URL as ACTION_VIEW data makes it load and
            // save the workspace.
            Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(backend.bootstrapUrl()))).setup().use { main ->
                awaitMain { WorkspaceStore.activeWorkspace(app) != null }
                main.get().findViewById<View>(R.id.openDiagnosticsButton)!!.performClick()
                // Robolectric does not launch the started activity itself, so its intent is passed
                // to a new controller.
                val opened = shadowOf(main.get()).nextStartedActivity
                Robolectric.buildActivity(DiagnosticsActivity::class.java, opened).setup().use { controller ->
                    val activity = controller.get()
                    fun view(id: Int) = activity.findViewById<View>(id)!!
                    fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
                    val run = view(R.id.runDiagnosticsButton)

                    // On open: bootstrap and APK reachable, the portal page missing (404).
                    awaitMain { run.isEnabled }
                    // Three checks run: bootstrap and APK pass, and the portal page fails with 404
                    // because files/portal.html does not exist yet.
                    assertEquals("2/3 OK • ошибок: 1", text(R.id.statusText))
                    assertTrue(text(R.id.summaryText), text(R.id.summaryText).contains("Рабочее пространство: Demo Company"))
                    val checks = JSONObject(text(R.id.reportText)).getJSONArray("reachability")
                    assertEquals(listOf("bootstrap_json" to true, "apk" to true, "vpn_landing" to false),
                        (0 until checks.length()).map { checks.getJSONObject(it).let { c -> c.getString("id") to c.getBoolean("ok") } })

                    File(data, "files/portal.html").writeText("<html>portal</html>")
                    run.performClick()
                    awaitMain { run.isEnabled }
                    assertEquals("Все проверки пройдены: 3", text(R.id.statusText))
                    // The report text is kept to compare with the clipboard, the share intent and
                    // the sent copy.
                    val report = text(R.id.reportText)

                    view(R.id.copyDiagnosticsButton).performClick()
                    val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
                    assertEquals(report, clipboard.primaryClip!!.getItemAt(0).text.toString())
                    assertEquals("Отчёт скопирован", ShadowToast.getTextOfLatestToast())

                    view(R.id.shareDiagnosticsButton).performClick()
                    val chooser = shadowOf(activity).nextStartedActivity
                    // Sharing goes through a chooser that wraps an ACTION_SEND intent.
                    val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                    assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to share.action)
                    assertEquals(report, share.getStringExtra(Intent.EXTRA_TEXT))

                    // The public URL fails, the internal one (the stand-in) takes the report.
                    view(R.id.sendDiagnosticsButton).performClick()
                    awaitMain { run.isEnabled }
                    assertEquals("Отчёт отправлен.", text(R.id.statusText))
                    val kept = backend.state().getJSONArray("diagnostics")
                    assertEquals(1, kept.length())
                    assertEquals(JSONObject(report).getString("generated_at"), kept.getJSONObject(0).getString("generated_at"))

                    // With both URLs dead, the status shows the failure together with the
                    // connection error.
                    System.setProperty("minovel.diagnostics.internal_url", dead)
                    view(R.id.sendDiagnosticsButton).performClick()
                    awaitMain { run.isEnabled }
                    assertTrue(text(R.id.statusText), text(R.id.statusText).startsWith("Не удалось отправить отчёт: "))
                    assertTrue(text(R.id.statusText), text(R.id.statusText).contains("Connection refused"))

                    // Both endpoints accept: the first takes the report, the other isn't posted to.
                    System.setProperty("minovel.diagnostics.url", backend.baseUrl + "/api/app/diagnostics")
                    System.setProperty("minovel.diagnostics.internal_url", backend.baseUrl + "/api/app/diagnostics?via=internal")
                    view(R.id.sendDiagnosticsButton).performClick()
                    awaitMain { run.isEnabled }
                    assertEquals("Отчёт отправлен.", text(R.id.statusText))
                    // The count rises from 1 to 2, so only one of the two accepting endpoints was
                    // posted to.
                    assertEquals(2, backend.state().getJSONArray("diagnostics").length())
                }
            }
        }
    }

    @Test
    fun reportCountsFailedAndUnsupportedChecks() {
        // An ftp portal URL and a start URL with no route add two failing checks to bootstrap and
        // APK: 4 checks, 2 failed.
        val data = dataWith("{\"id\": \"vpn_landing\", \"title\": \"Portal\", \"kind\": \"vpn_landing\", \"url\": \"ftp://127.0.0.1/portal\"}",
            startUrl = "\${BASE_URL}/app/start/missing")
        BackendStandInProcess(data).use { backend ->
            WorkspaceStore.save(app, BootstrapRepository.fetchEnvelope(backend.bootstrapUrl()))
            val result = WorkspaceDiagnosticsManager.collect(app)
            assertEquals(4 to 2, result.checkTotal to result.failedChecks)
            assertTrue(result.summary, result.summary.contains("Проверки сети: 2/4 OK • ошибок: 2"))
            val checks = JSONObject(result.prettyJson).getJSONArray("reachability")
            val byId = (0 until checks.length()).associate { checks.getJSONObject(it).let { c -> c.getString("id") to c } }
            assertEquals(404, byId.getValue("onboarding").getInt("status"))
            assertTrue(byId.getValue("onboarding").getString("detail").contains("no route for GET /app/start/missing"))
            // An unsupported scheme is recorded with status -1 and the detail unsupported_scheme
            // instead of an HTTP code.
            assertEquals(-1 to "unsupported_scheme", byId.getValue("vpn_landing").let { it.getInt("status") to it.getString("detail") })
            assertEquals(200, byId.getValue("apk").getInt("status"))
        }
    }
}
