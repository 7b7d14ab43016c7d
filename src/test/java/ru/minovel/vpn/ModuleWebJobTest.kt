/*
 * Tests the in-app web module and WorkspaceServiceRouter's routing rules. The first test adds a
 * messenger_web service to a temporary copy of the demo data, loads it through MainActivity and
 * opens ModuleWebActivity for it. It then checks the toolbar text, the initial load, reload,
 * opening outside as a Custom Tab, and how the WebViewClient routes each kind of link. The second
 * test calls shouldStayInsideModule and canOpenInside on fixed inputs, with no backend.
 */
package ru.minovel.vpn

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(ProviderInstallingTestRunner::class)
class ModuleWebJobTest {
    private val app = RuntimeEnvironment.getApplication()


    /**
     * A main-frame GET with a gesture, so shouldOverrideUrlLoading can be called directly as if a
     * user tapped a link.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun moduleWebViewShowsTheServiceAndRoutesLinks() {
        val data = Files.createTempDirectory("module").toFile()
        File("stubs/backend/demo").copyRecursively(data)
        val json = File(data, "demo.json")
        json.writeText(json.readText().replace("\"services\": [", "\"services\": [{\"id\": \"messenger_web\", " +
            "\"title\": \"Messenger\", \"kind\": \"messenger_web\", \"url\": \"\${BASE_URL}/files/messenger.html\", \"description\": \"Team chat\"},"))
        // try/finally deletes the temporary folder even when an assertion fails.
        try { BackendStandInProcess(data).use { backend ->
            Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse(backend.bootstrapUrl()))).setup().use { main ->
                awaitMain { WorkspaceStore.activeWorkspace(app) != null }
                // The service comes from the stored workspace JSON, so its url is the one the app
                // itself saved.
                val payload = BootstrapParser.parse(WorkspaceStore.activeWorkspace(app)!!.rawJson)
                val service = payload.services.first { it.id == "messenger_web" }
                assertTrue(WorkspaceServiceRouter.canOpenInside(service))
                ModuleWebActivity.open(main.get(), service, null)
                // open starts the activity from main, and that started intent is handed to a new
                // controller.
                Robolectric.buildActivity(ModuleWebActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().use { controller ->
                    val activity = controller.get()
                    val web = activity.findViewById<WebView>(R.id.moduleWebView)!!
                    val toolbar = activity.findViewById<Toolbar>(R.id.moduleToolbar)!!
                    assertEquals("Messenger" to "Team chat", toolbar.title.toString() to toolbar.subtitle.toString())
                    assertEquals(service.url, shadowOf(web).lastLoadedUrl)

                    activity.findViewById<View>(R.id.moduleReloadButton)!!.performClick()
                    assertEquals(1, shadowOf(web).reloadInvocations)
                    activity.findViewById<View>(R.id.moduleOpenExternalButton)!!.performClick()
                    val external = shadowOf(activity).nextStartedActivity
                    assertEquals(Intent.ACTION_VIEW to service.url, external.action to external.dataString)
                    // An EXTRA_SESSION extra marks the intent as a Custom Tabs launch.
                    assertTrue(external.hasExtra(CustomTabsIntent.EXTRA_SESSION))

                    val client = shadowOf(web).webViewClient
                    // The backend's own host stays inside the module: false lets the WebView load
                    // it, and no activity is started.
                    assertFalse(client.shouldOverrideUrlLoading(web, link(backend.baseUrl + "/app/other")))
                    assertNull(shadowOf(activity).nextStartedActivity)
                    // A foreign https host is consumed and opened as a Custom Tab.
                    assertTrue(client.shouldOverrideUrlLoading(web, link("https://elsewhere.example/page")))
                    val tab = shadowOf(activity).nextStartedActivity
                    assertEquals("https://elsewhere.example/page", tab.dataString)
                    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
                    // A non-web scheme goes out as a plain ACTION_VIEW without a Custom Tabs
                    // session.
                    assertTrue(client.shouldOverrideUrlLoading(web, link("tel:+70000000000")))
                    val view = shadowOf(activity).nextStartedActivity
                    assertEquals(Intent.ACTION_VIEW to "tel:+70000000000", view.action to view.dataString)
                    assertFalse(view.hasExtra(CustomTabsIntent.EXTRA_SESSION))

                    // checkActivities(true) makes startActivity fail when nothing resolves. The
                    // link is still consumed, and a toast is shown instead.
                    shadowOf(app).checkActivities(true) // nothing on this device handles tel:
                    assertTrue(client.shouldOverrideUrlLoading(web, link("tel:+70000000000")))
                    assertEquals("Нет приложения, чтобы открыть ссылку", ShadowToast.getTextOfLatestToast())
                }
            }
        } } finally { data.deleteRecursively() }
    }

    @Test
    fun insideOrOutsideRouting() {
        // Host comparison ignores case, port and http versus https: "PORTAL.example.org:8080" over
        // http counts as inside.
        val start = "https://Portal.Example.org/app"
        val inside = listOf("https://portal.example.org/other", "http://PORTAL.example.org:8080/x",
            "https://docs.workspace.example/a", "https://wiki.intranet.example/")
        // Bare and look-alike hosts stay outside, as does the parent example.org. So do mailto and
        // intent links, a URL with an empty host, and an empty string.
        val outside = listOf("https://workspace.example/", "https://evilworkspace.example/", "https://example.org/",
            "mailto:team@portal.example.org", "intent://portal.example.org/#Intent;end", "https:///path", "")
        inside.forEach { assertTrue(it, WorkspaceServiceRouter.shouldStayInsideModule(it, start)) }
        outside.forEach { assertFalse(it, WorkspaceServiceRouter.shouldStayInsideModule(it, start)) }
        // Two URLs with empty hosts are not treated as the same site.
        assertFalse(WorkspaceServiceRouter.shouldStayInsideModule("https:///path", "https:///other"))

        // Positional AppService arguments; surface is the seventh.
        fun service(id: String, url: String, surface: String? = null) = AppService(id, id, id, url, "", false,
            surface, null, null, null, null, null, null)
        assertTrue(WorkspaceServiceRouter.canOpenInside(service("messenger_guide", "https://m.example/")))
        assertFalse(WorkspaceServiceRouter.canOpenInside(service("messenger_web", "tg://resolve")))
        assertFalse(WorkspaceServiceRouter.canOpenInside(service("messenger_web", "https://m.example/", surface = "external")))
        assertFalse(WorkspaceServiceRouter.canOpenInside(service("support", "https://s.example/")))
    }
}
