/*
 * Gathers a diagnostics report on a single background thread, shows it, and lets the user copy,
 * share or upload it. Collection starts in onCreate. The result comes back on the UI thread, is
 * kept in currentReport, and decides both the status line and which action buttons are enabled.
 * Uploads run on the same executor, so they queue behind any running collection, and endpoints are
 * tried in order until one answers with a 2xx status. Each resume reapplies the secure window and,
 * when required, shows an unlock prompt; if unlocking fails, the activity finishes.
 */
package ru.minovel.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import ru.minovel.vpn.databinding.ActivityDiagnosticsBinding

class DiagnosticsActivity : AppCompatActivity() {
    companion object {
        /**
         * Both endpoint values are custom getters over System.getProperty, so they are read again
         * on each access. Setting the property at runtime changes the target of the next upload;
         * otherwise the built-in default is used.
         */
        private val DIAGNOSTICS_UPLOAD_URL get() = System.getProperty("minovel.diagnostics.url", "https://b.vpn-backend.example/api/app/diagnostics")
        private val INTERNAL_DIAGNOSTICS_UPLOAD_URL get() = System.getProperty("minovel.diagnostics.internal_url", "http://10.0.1.24:18090/api/app/diagnostics")

        fun open(context: Context) {
            context.startActivity(Intent(context, DiagnosticsActivity::class.java))
        }
    }

    private lateinit var binding: ActivityDiagnosticsBinding
    /**
     * A single thread means collections and uploads run one at a time, in submission order.
     * shutdownNow in onDestroy drops queued tasks and interrupts the running one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * This stays null until the first collection finishes. Copy, share and send treat null like a
     * blank report and return without doing anything.
     */
    private var currentReport: WorkspaceDiagnosticsManager.DiagnosticsResult? = null
    /**
     * Stops a second unlock prompt from being started when onResume runs again before the first
     * prompt has reported back.
     */
    private var unlockPromptInFlight = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSecurityManager.applySecureWindow(this)
        binding = ActivityDiagnosticsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.runDiagnosticsButton.setOnClickListener { runDiagnostics() }
        binding.sendDiagnosticsButton.setOnClickListener { sendReport() }
        binding.copyDiagnosticsButton.setOnClickListener { copyReport() }
        binding.shareDiagnosticsButton.setOnClickListener { shareReport() }

        runDiagnostics()
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        AppSecurityManager.applySecureWindow(this)
        ensureUnlockedIfNeeded()
    }

    private fun runDiagnostics() {
        setLoading(true)
        executor.execute {
            // Collection runs off the main thread. Only the hop through runOnUiThread touches
            // views and currentReport.
            val result = WorkspaceDiagnosticsManager.collect(this)
            runOnUiThread {
                currentReport = result
                renderReport(result)
                setLoading(false)
            }
        }
    }

    private fun renderReport(report: WorkspaceDiagnosticsManager.DiagnosticsResult) {
        binding.summaryText.text = report.summary
        binding.reportText.text = report.prettyJson
        // With checkTotal 10 and failedChecks 3, the failed string receives 7 passed, 10 total and
        // 3 failed. With 0 failures, only the total goes into the success string.
        binding.statusText.text = if (report.failedChecks == 0) {
            getString(R.string.diagnostics_status_ok, report.checkTotal)
        } else {
            getString(
                R.string.diagnostics_status_failed,
                report.checkTotal - report.failedChecks,
                report.checkTotal,
                report.failedChecks
            )
        }
        binding.statusText.setTextColor(
            getColor(
                if (report.failedChecks == 0) R.color.status_success else R.color.status_warning
            )
        )
        // The actions stay disabled when the JSON is empty or only whitespace, so their handlers'
        // blank checks are rarely hit.
        binding.sendDiagnosticsButton.isEnabled = report.prettyJson.isNotBlank()
        binding.copyDiagnosticsButton.isEnabled = report.prettyJson.isNotBlank()
        binding.shareDiagnosticsButton.isEnabled = report.prettyJson.isNotBlank()
    }

    private fun setLoading(isLoading: Boolean) {
        binding.progressBar.visibility = if (isLoading) android.view.View.VISIBLE else android.view.View.GONE
        binding.runDiagnosticsButton.isEnabled = !isLoading
        // While loading, all three actions are off. Afterwards they follow the same non-blank rule
        // as renderReport, using the stored report.
        binding.sendDiagnosticsButton.isEnabled = !isLoading && currentReport?.prettyJson?.isNotBlank() == true
        binding.copyDiagnosticsButton.isEnabled = !isLoading && currentReport?.prettyJson?.isNotBlank() == true
        binding.shareDiagnosticsButton.isEnabled = !isLoading && currentReport?.prettyJson?.isNotBlank() == true
        // Status text is replaced only when loading starts. When loading ends, the caller writes
        // the final text.
        if (isLoading) {
            binding.statusText.text = getString(R.string.diagnostics_loading)
        }
    }

    private fun copyReport() {
        val report = currentReport?.prettyJson.orEmpty()
        if (report.isBlank()) {
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText("SampleVpn Diagnostics", report)
        )
        Toast.makeText(this, getString(R.string.toast_diagnostics_copied), Toast.LENGTH_SHORT).show()
    }

    private fun shareReport() {
        val report = currentReport?.prettyJson.orEmpty()
        if (report.isBlank()) {
            return
        }
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnostics_share_subject))
            putExtra(Intent.EXTRA_TEXT, report)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_diagnostics)))
    }

    private fun sendReport() {
        val report = currentReport?.prettyJson.orEmpty()
        if (report.isBlank()) {
            return
        }
        setLoading(true)
        // Replaces the generic loading text that setLoading wrote just before.
        binding.statusText.text = getString(R.string.diagnostics_send_started)
        executor.execute {
            // The next endpoint is only a fallback: posting stops at the first that accepts.
            val attempts = mutableListOf<UploadAttempt>()
            for (url in diagnosticsUploadUrls()) {
                attempts += postDiagnostics(url, report)
                if (attempts.last().ok) break
            }
            // The loop breaks on the first success, so a successful attempt is always the last one
            // in the list.
            val selectedAttempt = attempts.firstOrNull { it.ok }
            val lastAttempt = attempts.lastOrNull()
            runOnUiThread {
                setLoading(false)
                if (selectedAttempt != null) {
                    binding.statusText.text = getString(R.string.diagnostics_send_done)
                    binding.statusText.setTextColor(getColor(R.color.status_success))
                } else {
                    // The failure message uses the detail of the last endpoint tried, cut to 160
                    // characters. A blank detail falls back to the message without a detail.
                    val suffix = lastAttempt?.detail?.take(160).orEmpty()
                    binding.statusText.text = if (suffix.isBlank()) {
                        getString(R.string.diagnostics_send_failed)
                    } else {
                        getString(R.string.diagnostics_send_failed_detail, suffix)
                    }
                    binding.statusText.setTextColor(getColor(R.color.status_error))
                }
            }
        }
    }

    // While the VPN is running the internal endpoint is tried first, otherwise last.
    private fun diagnosticsUploadUrls(): List<String> {
        // Reads the stored VPN state record, not the live interface, to decide the order.
        val wireGuardRunning = NativeVpnStateStore.read(this).running
        val urls = mutableListOf<String>()
        if (wireGuardRunning) {
            urls += INTERNAL_DIAGNOSTICS_UPLOAD_URL
        }
        urls += DIAGNOSTICS_UPLOAD_URL
        if (!wireGuardRunning) {
            urls += INTERNAL_DIAGNOSTICS_UPLOAD_URL
        }
        // distinct removes the second entry when both properties resolve to the same URL, so one
        // endpoint is never posted to twice. The list always holds one or two entries.
        return urls.distinct()
    }

    private fun postDiagnostics(urlString: String, report: String): UploadAttempt {
        return try {
            val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Timeouts are in milliseconds. Each endpoint can block for several seconds before
                // failing, and that delay adds up across the fallback.
                connectTimeout = 4000
                readTimeout = 8000
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            // disconnect runs in finally, so the connection is released even when the write or
            // read throws. The exception then reaches the outer catch.
            val (code, responseText) = try {
                connection.outputStream.writer(Charsets.UTF_8).use { it.write(report) }
                val code = connection.responseCode
                // A non-2xx body is read from errorStream, which may be null. Null becomes empty
                // text through orEmpty.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                code to stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty().trim()
            } finally {
                connection.disconnect()
            }
            if (code in 200..299) {
                UploadAttempt(ok = true, detail = "HTTP $code")
            } else {
                // For example, a 503 with body "busy" gives "HTTP 503 busy", and an empty body
                // gives "HTTP 503" after trim. The body is cut to 120 characters.
                UploadAttempt(ok = false, detail = "HTTP $code ${responseText.take(120)}".trim())
            }
        } catch (throwable: Throwable) {
            UploadAttempt(
                ok = false,
                detail = throwable.message ?: throwable.javaClass.simpleName
            )
        }
    }

    /**
     * ok is true only for 2xx responses. detail is shown to the user only when every attempt
     * failed.
     */
    private data class UploadAttempt(
        val ok: Boolean,
        val detail: String
    )

    private fun ensureUnlockedIfNeeded() {
        /**
         * Returns early while a prompt is already pending or when the security manager reports
         * that no unlock is needed.
         */
        if (unlockPromptInFlight || !AppSecurityManager.requiresUnlock(this)) {
            return
        }
        unlockPromptInFlight = true
        /**
         * Both callbacks clear the pending flag so a later resume can prompt again. A failed
         * unlock also finishes the activity.
         */
        AppSecurityManager.ensureUnlocked(
            activity = this,
            onUnlocked = {
                unlockPromptInFlight = false
            },
            onFailure = {
                unlockPromptInFlight = false
                finish()
            }
        )
    }
}
