/*
 * Downloads an APK update through the system DownloadManager and stores the download id and
 * expected SHA-256 in preferences opened via SecurePrefs. It later hashes the finished file,
 * compares the hashes and launches the package installer. startDownload must run first, since
 * currentState reads its stored id back and queries DownloadManager. currentState hashes the file
 * once per download id, caches that hash in the same preferences and derives an IntegrityStatus.
 * installIfReady turns that state into an InstallResult, opening either the unknown-sources
 * settings screen or the installer. clear drops all four stored keys.
 */
package ru.minovel.vpn

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.security.MessageDigest

object AppUpdateManager {
    private const val PREFS_NAME = "minovel_updater"
    private const val KEY_DOWNLOAD_ID = "download_id"
    private const val KEY_EXPECTED_SHA256 = "expected_sha256"
    private const val KEY_VERIFIED_SHA256 = "verified_sha256"
    private const val KEY_VERIFIED_DOWNLOAD_ID = "verified_download_id"
    private const val APK_MIME = "application/vnd.android.package-archive"

    enum class IntegrityStatus {
        UNKNOWN,
        VERIFIED,
        MISMATCH,
    }

    data class DownloadState(
        val downloadId: Long,
        val status: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val uri: Uri?,
        val reason: Int,
        val expectedSha256: String?,
        val actualSha256: String?,
        val integrityStatus: IntegrityStatus,
    ) {
        /**
         * Pending, paused and running all count as in progress, so installIfReady answers
         * Downloading for any of them.
         */
        val isRunning: Boolean
            get() = status == DownloadManager.STATUS_PENDING ||
                status == DownloadManager.STATUS_PAUSED ||
                status == DownloadManager.STATUS_RUNNING

        val isSuccessful: Boolean
            get() = status == DownloadManager.STATUS_SUCCESSFUL

        val isReadyToInstall: Boolean
            get() = isSuccessful && integrityStatus == IntegrityStatus.VERIFIED

        /**
         * Truncating integer percent, e.g. 512 of 2048 bytes gives 25; null whenever either count
         * is zero or negative, such as when the total size is not yet known.
         */
        val progressPercent: Int?
            get() = if (downloadedBytes > 0 && totalBytes > 0) {
                ((downloadedBytes * 100) / totalBytes).toInt()
            } else {
                null
            }
    }

    sealed class InstallResult {
        data object None : InstallResult()
        data object Downloading : InstallResult()
        data object Started : InstallResult()
        data object PermissionRequired : InstallResult()
        data class Failed(val reason: Int) : InstallResult()
        data class HashMismatch(val expected: String?, val actual: String?) : InstallResult()
    }

    fun startDownload(context: Context, service: AppService): Long {
        val manager = context.getSystemService(DownloadManager::class.java)!!
        // A null or blank filename falls back to a name built from updatedAtUnix or, if that is
        // null, the current time in milliseconds.
        val fileName = service.filename?.takeIf { it.isNotBlank() }
            ?: "MinoVel-${service.updatedAtUnix ?: System.currentTimeMillis()}.apk"
        val request = DownloadManager.Request(Uri.parse(service.url))
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setTitle(context.getString(R.string.update_download_title))
            .setDescription(context.getString(R.string.update_download_description))
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
            )

        val downloadId = manager.enqueue(request)
        // The verified-hash keys are removed so a hash cached for an earlier download can never be
        // matched against this new id; the expected hash is lowercased to match the lowercase hex
        // that sha256ForUri produces.
        prefs(context)
            .edit()
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .putString(KEY_EXPECTED_SHA256, service.sha256?.lowercase())
            .remove(KEY_VERIFIED_SHA256)
            .remove(KEY_VERIFIED_DOWNLOAD_ID)
            .apply()
        return downloadId
    }

    fun currentState(context: Context): DownloadState? {
        val downloadId = prefs(context).getLong(KEY_DOWNLOAD_ID, -1L)
        // The -1 default means no download was stored; any non-positive id is treated the same
        // way.
        if (downloadId <= 0L) return null
        val expectedSha256 = prefs(context).getString(KEY_EXPECTED_SHA256, null)?.lowercase()

        val manager = context.getSystemService(DownloadManager::class.java)!!
        val query = DownloadManager.Query().setFilterById(downloadId)
        // A null cursor skips this block and reaches the clear below.
        manager.query(query)?.use { cursor ->
            if (!cursor.moveToFirst()) {
                // The stored id no longer has a row in DownloadManager, so the stale keys are
                // dropped.
                clear(context)
                return null
            }

            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            // The file URI is fetched only for successful downloads, so uri and actualSha256 stay
            // null for every other status.
            val uri = if (status == DownloadManager.STATUS_SUCCESSFUL) manager.getUriForDownloadedFile(downloadId) else null
            val actualSha256 = if (status == DownloadManager.STATUS_SUCCESSFUL && uri != null) {
                verifiedSha256For(context, downloadId, uri)
            } else {
                null
            }
            // A missing or blank hash on either side stays UNKNOWN, so an update stored without a
            // sha256 never becomes VERIFIED. Example: expected "ab12" and actual "ab12" give
            // VERIFIED; any difference gives MISMATCH.
            val integrityStatus = when {
                status != DownloadManager.STATUS_SUCCESSFUL -> IntegrityStatus.UNKNOWN
                expectedSha256.isNullOrBlank() || actualSha256.isNullOrBlank() -> IntegrityStatus.UNKNOWN
                expectedSha256 == actualSha256 -> IntegrityStatus.VERIFIED
                else -> IntegrityStatus.MISMATCH
            }
            return DownloadState(
                downloadId,
                status,
                downloadedBytes,
                totalBytes,
                uri,
                reason,
                expectedSha256,
                actualSha256,
                integrityStatus,
            )
        }

        clear(context)
        return null
    }

    /**
     * The order of checks matters. Running downloads are reported first. A failed download clears
     * the stored state. A successful download whose integrity is UNKNOWN is kept and reported as
     * HashMismatch, with one side possibly null, rather than Failed.
     */
    fun installIfReady(context: Context): InstallResult {
        val state = currentState(context) ?: return InstallResult.None
        if (state.isRunning) return InstallResult.Downloading
        if (state.integrityStatus == IntegrityStatus.MISMATCH) {
            return InstallResult.HashMismatch(state.expectedSha256, state.actualSha256)
        }
        if (!state.isSuccessful || state.uri == null) {
            clear(context)
            return InstallResult.Failed(state.reason)
        }
        // Reaching this point with a successful status and a URI means the integrity status is
        // UNKNOWN.
        if (!state.isReadyToInstall) {
            return InstallResult.HashMismatch(state.expectedSha256, state.actualSha256)
        }

        // Without install permission this opens the per-app unknown-sources screen and keeps the
        // stored state. The caller has to call installIfReady again once access is granted.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return InstallResult.PermissionRequired
        }

        // The read grant lets the installer open the content URI that DownloadManager returned.
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(state.uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(install)
        return InstallResult.Started
    }

    /**
     * Clears the stored download and both hash caches; currentState returns null afterwards until
     * startDownload runs again.
     */
    fun clear(context: Context) {
        prefs(context)
            .edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_EXPECTED_SHA256)
            .remove(KEY_VERIFIED_SHA256)
            .remove(KEY_VERIFIED_DOWNLOAD_ID)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return SecurePrefs.open(context, PREFS_NAME)
    }

    // Reuses the cached hash for this download; otherwise hashes the file and caches the result.
    private fun verifiedSha256For(context: Context, downloadId: Long, uri: Uri): String? {
        val preferences = prefs(context)
        val verifiedId = preferences.getLong(KEY_VERIFIED_DOWNLOAD_ID, -1L)
        val cached = preferences.getString(KEY_VERIFIED_SHA256, null)
        // A cache hit needs both the same download id and a non-blank stored hash. A hash from
        // another download falls through to rehashing.
        if (verifiedId == downloadId && !cached.isNullOrBlank()) {
            return cached.lowercase()
        }

        // When the file cannot be opened, null is returned and nothing is cached, so the next call
        // tries again.
        val actual = sha256ForUri(context, uri) ?: return null
        preferences
            .edit()
            .putLong(KEY_VERIFIED_DOWNLOAD_ID, downloadId)
            .putString(KEY_VERIFIED_SHA256, actual)
            .apply()
        return actual
    }

    /**
     * Streams the content in DEFAULT_BUFFER_SIZE chunks. It returns 64 lowercase hex characters,
     * two per digest byte, or null when openInputStream yields null.
     */
    private fun sha256ForUri(context: Context, uri: Uri): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; a zero-length read also ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
        return null
    }
}
