/*
 * Shows a workspace service page in an in-app WebView, opened through open with a title, subtitle
 * and URL. Links that WorkspaceServiceRouter accepts stay inside; any other link goes to a custom
 * tab for http and https or to an ACTION_VIEW intent otherwise. applySecureWindow and the unlock
 * check run again on every resume, and a failed unlock closes the screen.
 */
package ru.minovel.vpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent

class ModuleWebActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progress: View
    /**
     * URL the page opened with; the router compares every navigation against it.
     */
    private var initialUrl: String = ""
    private var unlockPromptInFlight = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSecurityManager.applySecureWindow(this)
        setContentView(R.layout.activity_module_web)

        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val subtitle = intent.getStringExtra(EXTRA_SUBTITLE).orEmpty()
        // A missing or blank URL closes the screen before any view is bound.
        initialUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        if (initialUrl.isBlank()) {
            finish()
            return
        }

        findViewById<Toolbar>(R.id.moduleToolbar)!!.apply {
            this.title = title.ifBlank { getString(R.string.module_default_title) }
            // The subtitle falls back to the host of the start URL.
            this.subtitle = subtitle.ifBlank { Uri.parse(initialUrl).host.orEmpty() }
            setNavigationOnClickListener { finish() }
        }

        progress = findViewById(R.id.moduleProgressBar)!!
        webView = findViewById(R.id.moduleWebView)!!
        configureWebView()

        findViewById<View>(R.id.moduleReloadButton)!!.setOnClickListener {
            webView.reload()
        }
        findViewById<View>(R.id.moduleOpenExternalButton)!!.setOnClickListener {
            // Opens the page currently shown, or the start URL when the view has none yet.
            val target = webView.url ?: initialUrl
            openExternal(target)
        }

        webView.loadUrl(initialUrl)
    }

    override fun onDestroy() {
        // The view is never bound when onCreate bails out early on a missing URL.
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        AppSecurityManager.applySecureWindow(this)
        ensureUnlockedIfNeeded()
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowContentAccess = true
            allowFileAccess = false
            builtInZoomControls = false
            displayZoomControls = false
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar shows only while loading is partly done, from 1 to 99 percent.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // Returning false lets the WebView load the link itself; true means it was handed
                // to another app.
                val target = request?.url?.toString().orEmpty()
                return if (WorkspaceServiceRouter.shouldStayInsideModule(target, initialUrl)) {
                    false
                } else {
                    openExternal(target)
                    true
                }
            }
        }
    }

    /**
     * http and https open in a custom tab, other schemes through ACTION_VIEW; with no app to
     * handle it a toast is shown.
     */
    private fun openExternal(rawUri: String) {
        if (rawUri.isBlank()) return
        val uri = runCatching { Uri.parse(rawUri) }.getOrNull()
        try {
            if (uri != null && (uri.scheme == "http" || uri.scheme == "https")) {
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build()
                    .launchUrl(this, uri)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, uri ?: Uri.parse(rawUri)))
            }
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.toast_no_compatible_app), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same single-prompt guard as the main screen, but a failed unlock closes this screen.
     */
    private fun ensureUnlockedIfNeeded() {
        if (unlockPromptInFlight || !AppSecurityManager.requiresUnlock(this)) return
        unlockPromptInFlight = true
        AppSecurityManager.ensureUnlocked(
            activity = this,
            onUnlocked = {
                unlockPromptInFlight = false
            },
            onFailure = {
                unlockPromptInFlight = false
                finish()
            },
        )
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SUBTITLE = "subtitle"
        private const val EXTRA_URL = "url"

        /**
         * The subtitle defaults to the service description; the URL extra is service.url, and a
         * blank one makes the screen close at once.
         */
        fun open(context: Context, service: AppService, subtitle: String? = null) {
            context.startActivity(
                Intent(context, ModuleWebActivity::class.java).apply {
                    putExtra(EXTRA_TITLE, service.title)
                    putExtra(EXTRA_SUBTITLE, subtitle ?: service.description)
                    putExtra(EXTRA_URL, service.url)
                },
            )
        }
    }
}
