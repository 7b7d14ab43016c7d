package ru.minovel.vpn

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric's ShadowDownloadManager is the download host. Its ids start at 0 where the system's start at 1
 * (the app reads an id of 0 or below as "no download"), so each test first uses up id 0.
 */
@RunWith(ProviderInstallingTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloads = app.getSystemService(DownloadManager::class.java)!!

    init {
        downloads.remove(downloads.enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1/unused"))))
    }

    private fun request(id: Long) = shadowOf(shadowOf(downloads).getRequest(id))

    /** Does the download host's part: writes [bytes] where the request says and marks the download successful. */
    private fun completeDownload(id: Long, bytes: ByteArray) {
        val request = request(id)
        val file = File(request.destination.path!!)
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        shadowOf(app.contentResolver).registerInputStreamSupplier(downloads.getUriForDownloadedFile(id)) { file.inputStream() }
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun checkUpdatesDownloadsVerifiesTheFileAndInstalls() {
        BackendStandInProcess().use { backend ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(backend.bootstrapUrl()))
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
                val activity = controller.get()
                val status = activity.findViewById<TextView>(R.id.statusText)!!
                val check = activity.findViewById<View>(R.id.checkUpdatesButton)!!
                fun completeAndAnnounce(bytes: ByteArray) {
                    val id = AppUpdateManager.currentState(activity)!!.downloadId
                    completeDownload(id, bytes)
                    activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(activity.packageName))
                    awaitMain { true }
                }
                awaitMain { activity.findViewById<View>(R.id.mainTabs)!!.visibility == View.VISIBLE }

                check.performClick()
                awaitMain { status.text == activity.getString(R.string.status_update_started) }
                val request = request(1)
                assertEquals("${backend.baseUrl}/files/MinoVel-1.1.apk", request.uri.toString())
                assertTrue(request.destination.path!!.endsWith("/Download/MinoVel-1.1.apk"))
                val served = URL(request.uri.toString()).readBytes()

                // A file that is not the one the profile names fails verification; the next check fetches it again.
                completeAndAnnounce(served + 0)
                assertEquals(activity.getString(R.string.status_update_hash_mismatch), status.text)
                check.performClick()
                assertEquals(activity.getString(R.string.status_update_retry_started), status.text)
                assertEquals(2L, AppUpdateManager.currentState(activity)!!.downloadId)

                completeAndAnnounce(served)
                assertEquals(activity.getString(R.string.status_update_ready), status.text)
                shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
                check.performClick()
                assertEquals(activity.getString(R.string.status_update_permission_required), status.text)
                val settings = shadowOf(activity).nextStartedActivity
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
                assertEquals("package:ru.minovel.vpn", settings.dataString)

                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                check.performClick()
                assertEquals(activity.getString(R.string.status_update_install_started), status.text)
                val install = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                assertEquals("application/vnd.android.package-archive", install.type)
                assertEquals(downloads.getUriForDownloadedFile(2), install.data)
            }
        }
    }

    /** A build counts as newer only when it is more than 60 s past the install, in MainActivity and in the update notification alike. */
    @Test
    fun newerBuildNeedsMoreThanAMinutePastTheInstall() {
        BackendStandInProcess().use { backend ->
            val profile = BootstrapParser.parse(backend.request("GET", "/app/v1/bootstrap/demo", null).second)
            val builtAtMillis = profile.services.first { it.id == "android_apk" }.updatedAtUnix!! * 1_000L
            val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            installed.lastUpdateTime = builtAtMillis - 60_000L
            shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
            val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(backend.bootstrapUrl()))
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().use { controller ->
                val activity = controller.get()
                val status = activity.findViewById<TextView>(R.id.statusText)!!
                awaitMain { activity.findViewById<View>(R.id.mainTabs)!!.visibility == View.VISIBLE }
                activity.findViewById<View>(R.id.checkUpdatesButton)!!.performClick()
                awaitMain { status.text == activity.getString(R.string.status_update_latest) }
                assertNull(AppUpdateManager.currentState(activity))
                assertEquals(0, notifications.size())

                installed.lastUpdateTime = builtAtMillis - 60_001L
                activity.findViewById<View>(R.id.checkUpdatesButton)!!.performClick()
                awaitMain { status.text == activity.getString(R.string.status_update_started) }
                assertEquals(1, notifications.size())
            }
        }
    }

    @Test
    fun downloadStatesAndTheSha256Check() {
        val bytes = "MinoVel build".toByteArray()
        val service = AppService("android_apk", "MinoVel", "apk", "http://127.0.0.1/MinoVel.apk", null, true,
            "download", "workspace", "MinoVel.apk", null, sha256(bytes).uppercase(), null, 1L)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertNull(AppUpdateManager.currentState(app))
        assertEquals(AppUpdateManager.InstallResult.None, AppUpdateManager.installIfReady(app))

        val running = AppUpdateManager.startDownload(app, service)
        request(running).apply {
            setStatus(DownloadManager.STATUS_RUNNING); setBytesSoFar(999); setTotalSize(1000)
        }
        assertEquals(99, AppUpdateManager.currentState(app)!!.progressPercent)
        assertEquals(AppUpdateManager.InstallResult.Downloading, AppUpdateManager.installIfReady(app))

        // The profile's hash is compared case-blind.
        completeDownload(running, bytes)
        assertEquals(AppUpdateManager.IntegrityStatus.VERIFIED, AppUpdateManager.currentState(app)!!.integrityStatus)
        assertEquals(AppUpdateManager.InstallResult.Started, AppUpdateManager.installIfReady(app))

        // A new download is hashed anew, never given the previous file's verdict; a mismatch stays until cleared.
        completeDownload(AppUpdateManager.startDownload(app, service), bytes + 1)
        val mismatch = AppUpdateManager.InstallResult.HashMismatch(sha256(bytes), sha256(bytes + 1))
        assertEquals(mismatch, AppUpdateManager.installIfReady(app))
        assertEquals(mismatch, AppUpdateManager.installIfReady(app))

        // Without an expected hash nothing is installed.
        completeDownload(AppUpdateManager.startDownload(app, service.copy(sha256 = null)), bytes)
        assertEquals(AppUpdateManager.IntegrityStatus.UNKNOWN, AppUpdateManager.currentState(app)!!.integrityStatus)
        assertEquals(AppUpdateManager.InstallResult.HashMismatch(null, sha256(bytes)), AppUpdateManager.installIfReady(app))

        // A failed download is reported once and forgotten; so is one the download host no longer knows.
        request(AppUpdateManager.startDownload(app, service)).setStatus(DownloadManager.STATUS_FAILED)
        assertTrue(AppUpdateManager.installIfReady(app) is AppUpdateManager.InstallResult.Failed)
        assertEquals(AppUpdateManager.InstallResult.None, AppUpdateManager.installIfReady(app))
        downloads.remove(AppUpdateManager.startDownload(app, service))
        assertNull(AppUpdateManager.currentState(app))
        assertEquals(AppUpdateManager.InstallResult.None, AppUpdateManager.installIfReady(app))
    }
}
