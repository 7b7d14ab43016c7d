package ru.minovel.vpn

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanOptions
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import ru.minovel.vpn.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var apkDownloadReceiver: BroadcastReceiver
    private lateinit var publicVpnReceiver: BroadcastReceiver
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var qrScanLauncher: ActivityResultLauncher<ScanOptions>
    private var currentPayload: BootstrapPayload? = null
    private var publicReceiverRegistered = false
    private var pendingUpdateCheck = false

    companion object

    private fun showSavedWorkspaceActions(workspace: SavedWorkspace) {
        val actions = mutableListOf<Pair<CharSequence, () -> Unit>>()
        actions += getString(R.string.workspace_action_open) to { activateSavedWorkspace(workspace, true) }
        actions += getString(R.string.workspace_action_copy_bootstrap) to {
            copyText(workspace.bootstrapUrl, getString(R.string.toast_bootstrap_copied))
        }
        workspace.appStartUrl?.let { onboardingUrl ->
            actions += getString(R.string.workspace_action_copy_onboarding) to {
                copyText(onboardingUrl, getString(R.string.toast_workspace_onboarding_copied))
            }
        }
        actions += getString(R.string.workspace_action_delete) to { confirmWorkspaceDeletion(workspace) }

        MaterialAlertDialogBuilder(this)
            .setTitle(workspace.clientName)
            .setMessage(getString(R.string.workspace_updated_at, formatWorkspaceTimestamp(workspace.updatedAtMillis)))
            .setItems(actions.map { it.first }.toTypedArray()) { _, index ->
                actions[index].second()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun activateSavedWorkspace(workspace: SavedWorkspace, refresh: Boolean) {
        // The workspace is made active before the list reloads so the active marker moves to it.
        WorkspaceStore.setActive(this, workspace.bootstrapUrl)
        reloadCachedWorkspaces()
        binding.bootstrapInput.setText(workspace.bootstrapUrl)

        // A cached payload is shown at once. Without one, currentPayload keeps its earlier value
        // until loadBootstrap replaces it.
        val cachedPayload = WorkspaceStore.cachedPayload(this, workspace.bootstrapUrl)
        if (cachedPayload != null) {
            currentPayload = cachedPayload
            renderPayload(cachedPayload, fromCache = true)
        }

        if (refresh) {
            loadBootstrap(workspace.bootstrapUrl)
        } else {
            showStatus(getString(R.string.status_cached_workspace_ready), isError = false)
        }
    }

    private fun confirmWorkspaceDeletion(workspace: SavedWorkspace) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.workspace_delete_title))
            .setMessage(getString(R.string.workspace_delete_message, workspace.clientName))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.workspace_action_delete) { _, _ ->
                val nextWorkspace = WorkspaceStore.remove(this, workspace.bootstrapUrl)
                reloadCachedWorkspaces()

                // isActive is read from the workspace as it was before removal, and the next
                // workspace is opened from cache without a refresh.
                if (workspace.isActive) {
                    if (nextWorkspace != null) {
                        activateSavedWorkspace(nextWorkspace, refresh = false)
                    } else {
                        binding.bootstrapInput.setText("")
                        renderShellWithoutPayload()
                        showStatus(getString(R.string.status_workspace_removed), isError = false)
                    }
                } else {
                    showStatus(getString(R.string.status_workspace_removed), isError = false)
                }
            }
            .show()
    }

    private fun confirmLogoutProfile() {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.reset_profile))
            .setMessage(getString(R.string.reset_profile_message))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.reset_profile_confirm) { _, _ ->
                AppResetManager.wipeLocalState(this)
                binding.bootstrapInput.setText("")
                currentPayload = null
                renderShellWithoutPayload()
                AppResetManager.restartToMain(this)
            }
            .show()
    }

    private fun formatSavedWorkspaceLabel(workspace: SavedWorkspace): String {
        val marker = if (workspace.isActive) "●" else "○"
        return buildString {
            append(marker)
            append(' ')
            append(workspace.clientName)
            append('\n')
            append(getString(R.string.workspace_updated_at, formatWorkspaceTimestamp(workspace.updatedAtMillis)))
        }
    }

    private fun formatWorkspaceTimestamp(timestamp: Long): String {
        // Zero or negative means the time is unknown and is never formatted.
        if (timestamp <= 0L) {
            return getString(R.string.workspace_updated_unknown)
        }
        // The format always uses the Russian locale, whatever the device language.
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.SHORT,
            DateFormat.SHORT,
            Locale("ru")
        )
        return formatter.format(Date(timestamp))
    }

    private fun setLoading(isLoading: Boolean) {
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        // The load button stays disabled while loading so a second load cannot start.
        binding.loadButton.isEnabled = !isLoading
    }

    private fun showStatus(text: String, isError: Boolean) {
        binding.statusText.text = text
        binding.statusText.setTextColor(
            if (isError) getColor(R.color.status_error) else getColor(R.color.status_success)
        )
    }

    private fun openExternal(rawUrl: String) {
        if (rawUrl.isBlank()) return
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
        try {
            // Only http and https open in a custom tab; other schemes go to a plain ACTION_VIEW.
            if (uri != null && (uri.scheme == "http" || uri.scheme == "https")) {
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build()
                    .launchUrl(this, uri)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, uri ?: Uri.parse(rawUrl)))
            }
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.toast_no_compatible_app), Toast.LENGTH_LONG).show()
        }
    }

    private fun copyText(value: String, toastMessage: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "VpnClient" is the clip's label, not its content.
        clipboard.setPrimaryClip(ClipData.newPlainText("VpnClient", value))
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
    }

    private fun startQrScan() {
        // The scanner opens at once if the camera is allowed; otherwise the permission is
        // requested through cameraPermissionLauncher.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchQrScanner()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchQrScanner() {
        try {
            val options = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt(getString(R.string.toast_scan_prompt))
                setBeepEnabled(false)
                setOrientationLocked(false)
                addExtra("SCAN_TYPE", 2)
            }
            qrScanLauncher.launch(options)
        } catch (_: Exception) {
            showStatus(getString(R.string.status_qr_failed), isError = true)
        }
    }

    private fun registerDownloadReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // On API 33 and above the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(apkDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(apkDownloadReceiver, filter)
        }
    }

    private fun registerPublicVpnReceiver() {
        // The flag prevents a second registration of the same receiver.
        if (publicReceiverRegistered) return
        val filter = IntentFilter("V2RAY_SERVICE_STATICS_INTENT")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(publicVpnReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(publicVpnReceiver, filter)
        }
        publicReceiverRegistered = true
    }

    private fun unregisterDownloadReceiver() {
        // There is no flag for this receiver, so the exception unregisterReceiver throws when it
        // is not registered is caught.
        runCatching { unregisterReceiver(apkDownloadReceiver) }
    }

    private fun unregisterPublicVpnReceiver() {
        // Unregistering is skipped unless the flag shows the receiver is registered.
        if (!publicReceiverRegistered) return
        runCatching { unregisterReceiver(publicVpnReceiver) }
        publicReceiverRegistered = false
    }

    private fun checkForUpdates() {
        val payloadService = apkService(currentPayload)
        val currentState = AppUpdateManager.currentState(this)
        when {
            // A failed integrity check comes first: the old download is cleared and fetched again,
            // which needs an APK service from the current payload.
            currentState?.integrityStatus == AppUpdateManager.IntegrityStatus.MISMATCH -> {
                if (payloadService == null) {
                    showStatus(getString(R.string.status_update_failed), isError = true)
                } else {
                    AppUpdateManager.clear(this)
                    AppUpdateManager.startDownload(this, payloadService)
                    showStatus(getString(R.string.status_update_retry_started), isError = false)
                }
            }
            // A ready install takes priority over a running download, and bootstrap is fetched
            // only when no update state applies.
            currentState?.isReadyToInstall == true -> {
                when (val installResult = AppUpdateManager.installIfReady(this)) {
                    AppUpdateManager.InstallResult.PermissionRequired -> {
                        showStatus(getString(R.string.status_update_permission_required), isError = false)
                    }
                    AppUpdateManager.InstallResult.Started -> {
                        showStatus(getString(R.string.status_update_install_started), isError = false)
                    }
                    is AppUpdateManager.InstallResult.HashMismatch -> {
                        showStatus(getString(R.string.status_update_hash_mismatch), isError = true)
                    }
                    is AppUpdateManager.InstallResult.Failed -> {
                        showStatus(getString(R.string.status_update_failed), isError = true)
                    }
                }
            }
            currentState?.isRunning == true -> {
                showStatus(getString(R.string.status_update_downloading), isError = false)
            }
            else -> {
                // The payload's own app bootstrap URL is preferred; the typed input is used only
                // when no payload is loaded.
                val bootstrapUrl = currentPayload?.appBootstrapUrl
                    ?: BootstrapRepository.resolveBootstrapUrl(binding.bootstrapInput.textValue())
                // A blank URL stops here, so pendingUpdateCheck is never left set without a load.
                if (bootstrapUrl.isBlank()) {
                    showStatus(getString(R.string.status_input_required), isError = true)
                    return
                }
                // The flag must be set before loadBootstrap, because finishPendingUpdateCheck acts
                // on the next loaded payload only while it is true.
                pendingUpdateCheck = true
                showStatus(getString(R.string.status_update_checking), isError = false)
                loadBootstrap(bootstrapUrl)
            }
        }
    }

    private fun finishPendingUpdateCheck(payload: BootstrapPayload) {
        // The flag is cleared before any check, so one update request gives at most one result
        // even if several payloads arrive later.
        if (!pendingUpdateCheck) return
        pendingUpdateCheck = false

        val service = apkService(payload)
        if (service == null) {
            showStatus(getString(R.string.status_update_failed), isError = true)
            return
        }

        // The download starts only for a newer build, and any earlier update state is cleared
        // first.
        if (isNewerApkBuild(service)) {
            AppUpdateManager.clear(this)
            AppUpdateManager.startDownload(this, service)
            showStatus(getString(R.string.status_update_started), isError = false)
            Toast.makeText(this, getString(R.string.toast_update_started), Toast.LENGTH_SHORT).show()
        } else {
            showStatus(getString(R.string.status_update_latest), isError = false)
            Toast.makeText(this, getString(R.string.toast_update_latest), Toast.LENGTH_SHORT).show()
        }
    }
}
