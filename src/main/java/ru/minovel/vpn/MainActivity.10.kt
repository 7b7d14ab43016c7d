package ru.minovel.vpn

import android.text.Editable
import android.text.TextWatcher
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.minovel.vpn.databinding.DialogSplitTunnelAppsBinding

class MainActivity : AppCompatActivity() {
    companion object

    private var currentPayload: BootstrapPayload? = null
    private var publicProbeInFlight = false
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cachedWorkspaces: List<SavedWorkspace> = emptyList()
    private var currentSplitTunnelPolicy: SplitTunnelPolicy = SplitTunnelPolicy(SplitTunnelMode.ALL, emptySet())

    private fun showSplitTunnelModePicker() {
        val current = currentSplitTunnelPolicy
        val modes = SplitTunnelMode.entries
        val labels = modes.map { mode ->
            when (mode) {
                SplitTunnelMode.ALL -> getString(R.string.split_tunnel_mode_all)
                SplitTunnelMode.ONLY_SELECTED -> getString(R.string.split_tunnel_mode_only_selected)
                SplitTunnelMode.EXCLUDE_SELECTED -> getString(R.string.split_tunnel_mode_exclude_selected)
            }
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.split_tunnel_title))
            .setSingleChoiceItems(labels, modes.indexOf(current.mode)) { dialog, which ->
                dialog.dismiss()
                val chosenMode = modes[which]
                // ALL always stores an empty package set and never opens the app picker.
                if (chosenMode == SplitTunnelMode.ALL) {
                    applySplitTunnelPolicy(SplitTunnelPolicy(mode = SplitTunnelMode.ALL, packages = emptySet()))
                } else {
                    showStatus(getString(R.string.split_tunnel_loading_apps), false)
                    // Both catalog loads run off the UI thread on the single-thread executor, so
                    // they queue behind any pending tunnel stop.
                    executor.execute {
                        val userFacingApps = InstalledTunnelAppCatalog.load(this@MainActivity)
                        val allApps = InstalledTunnelAppCatalog.loadAll(this@MainActivity)
                        runOnUiThread { showSplitTunnelAppPicker(chosenMode, userFacingApps, allApps) }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showSplitTunnelAppPicker(
        mode: SplitTunnelMode,
        userFacingApps: List<TunnelAppInfo>,
        allApps: List<TunnelAppInfo>
    ) {
        // No dialog only when both lists are empty. If just the user-facing list is empty, the
        // dialog opens with the placeholder until system apps are shown.
        if (userFacingApps.isEmpty() && allApps.isEmpty()) {
            showStatus(getString(R.string.split_tunnel_apps_empty), true)
            return
        }
        // Earlier picks carry over only when the same mode is reopened. Switching between
        // only-selected and exclude-selected starts with an empty set.
        val initialSelection = if (currentSplitTunnelPolicy.mode == mode) {
            currentSplitTunnelPolicy.packages.toMutableSet()
        } else {
            mutableSetOf()
        }
        var showSystemApps = false
        var visibleApps: List<TunnelAppInfo> = emptyList()

        fun updateSummary(view: DialogSplitTunnelAppsBinding) {
            view.splitTunnelPickerSummary.text = getString(
                R.string.split_tunnel_selected_count,
                initialSelection.size
            )
        }

        val dialogView = DialogSplitTunnelAppsBinding.inflate(layoutInflater)
        val adapter = ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_multiple_choice,
            ArrayList()
        )
        dialogView.splitTunnelAppsList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        dialogView.splitTunnelAppsList.adapter = adapter

        fun applyFilter() {
            // A blank or whitespace-only query matches every app.
            val query = dialogView.splitTunnelSearchInput.text?.toString()?.trim().orEmpty()
            val source = if (showSystemApps) allApps else userFacingApps
            visibleApps = source.filter { app ->
                query.isBlank() ||
                    app.label.contains(query, ignoreCase = true) ||
                    app.packageName.contains(query, ignoreCase = true)
            }
            adapter.clear()
            if (visibleApps.isEmpty()) {
                adapter.add(getString(R.string.split_tunnel_no_results))
                dialogView.splitTunnelAppsList.isEnabled = false
            } else {
                adapter.addAll(
                    visibleApps.map { app ->
                        getString(R.string.split_tunnel_app_label, app.label, app.packageName)
                    }
                )
                dialogView.splitTunnelAppsList.isEnabled = true
            }
            // Runs after the adapter change is laid out. Rows shift with every filter, so ticks
            // are rebuilt from initialSelection by package name, not kept by position.
            dialogView.splitTunnelAppsList.post {
                visibleApps.indices.forEach { index ->
                    dialogView.splitTunnelAppsList.setItemChecked(
                        index,
                        initialSelection.contains(visibleApps[index].packageName)
                    )
                }
            }
            updateSummary(dialogView)
        }

        dialogView.showSystemAppsSwitch.setOnCheckedChangeListener { _, checked ->
            showSystemApps = checked
            applyFilter()
        }
        dialogView.splitTunnelSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                applyFilter()
            }
        })
        // The selection lives in initialSelection, keyed by package, so it survives filtering and
        // the system-apps switch. getOrNull skips the "no results" placeholder row, which has no
        // matching app.
        dialogView.splitTunnelAppsList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val app = visibleApps.getOrNull(position) ?: return@OnItemClickListener
            if (initialSelection.contains(app.packageName)) {
                initialSelection.remove(app.packageName)
            } else {
                initialSelection.add(app.packageName)
            }
            updateSummary(dialogView)
        }
        applyFilter()

        MaterialAlertDialogBuilder(this)
            .setTitle(
                when (mode) {
                    SplitTunnelMode.ALL -> getString(R.string.split_tunnel_title)
                    SplitTunnelMode.ONLY_SELECTED -> getString(R.string.split_tunnel_pick_only_selected)
                    SplitTunnelMode.EXCLUDE_SELECTED -> getString(R.string.split_tunnel_pick_exclude_selected)
                }
            )
            .setView(dialogView.root)
            .setPositiveButton(R.string.split_tunnel_apply) { _, _ ->
                applySplitTunnelPolicy(
                    SplitTunnelPolicy(
                        mode = mode,
                        packages = initialSelection
                    )
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun applySplitTunnelPolicy(policy: SplitTunnelPolicy) {
        // The policy is saved first. If no tunnel is running, saving it is all that happens.
        currentSplitTunnelPolicy = policy
        SplitTunnelPolicyStore.write(this, policy)
        val activeMode = activeVpnModeFromState()
        if (activeMode == null) {
            showStatus(getString(R.string.split_tunnel_saved), false)
            refreshAll()
            return
        }
        // Restart the running tunnel so the new policy takes effect.
        when (activeMode) {
            VpnConnectMode.PUBLIC -> restartPublicForSplitTunnel()
            VpnConnectMode.PRIVATE -> restartPrivateForSplitTunnel()
        }
    }

    /**
     * Public is checked first, so it wins if both report active.
     */
    private fun activeVpnModeFromState(): VpnConnectMode? = when {
        isPublicVpnActive() -> VpnConnectMode.PUBLIC
        isPrivateVpnActive() -> VpnConnectMode.PRIVATE
        else -> null
    }

    private fun restartPublicForSplitTunnel() {
        showStatus(getString(R.string.split_tunnel_applying_public), false)
        // Cleared before the restart so the stopped session's probe state does not carry over into
        // the new start.
        publicProbeInFlight = false
        executor.execute {
            // A failing stop is ignored so the restart still happens. The start waits until the
            // stop has returned and then runs on the UI thread.
            runCatching { EmbeddedPublicXrayManager.stop(this) }
            runOnUiThread {
                refreshAll()
                startManagedPublicAccess(true)
            }
        }
    }

    private fun restartPrivateForSplitTunnel() {
        showStatus(getString(R.string.split_tunnel_applying_private), false)
        executor.execute {
            runCatching { EmbeddedAmneziaManager.stop(this) }
            runOnUiThread {
                refreshAll()
                startNativeVpn()
            }
        }
    }

    private fun showPrivateNodePicker() {
        // Nodes with no config are left out. If none remain, the picker does nothing.
        val nodes = currentPayload?.corpProfile?.nodes.orEmpty().filter { !it.configIni.isNullOrBlank() }
        if (nodes.isEmpty()) return
        val labels = nodes.map { node ->
            buildString {
                append(node.label)
                val endpointHost = node.endpoint?.host
                if (endpointHost != null) {
                    append("\n")
                    append(endpointHost)
                    // The port is shown only when a host is present, e.g. "host:443".
                    node.endpoint?.port?.let { append(":$it") }
                }
                if (node.dnsVip != null) {
                    append("\n")
                    append(getString(R.string.label_dns))
                    append(": ")
                    append(node.dnsVip)
                }
            }
        }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.private_select_node))
            .setItems(labels) { _, which ->
                val selected = nodes[which]
                CorpNodeSelectionStore.writeNodeId(this, selected.nodeId)
                showStatus(getString(R.string.toast_native_node_selected, selected.label), false)
                refreshAll()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showSavedWorkspacesDialog() {
        if (cachedWorkspaces.isEmpty()) {
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.saved_workspaces_title))
                .setMessage(getString(R.string.saved_workspaces_empty))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // Keeps the list the labels were built from, so `which` indexes the same entries even if
        // cachedWorkspaces is replaced while the dialog is open.
        val workspaces = cachedWorkspaces
        val labels = workspaces.map(::formatSavedWorkspaceLabel).toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.saved_workspaces_title))
            .setItems(labels) { _, which -> showSavedWorkspaceActions(workspaces[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

}
