/*
 * Runs the split-tunnel app filter again after each edit of the dialog's search field. It passes
 * on the state it was built with: the system-apps flag, both app lists, the holder of the shown
 * list, the adapter and the selected packages shared with the dialog.
 */
package ru.minovel.vpn

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter

import kotlin.jvm.internal.Ref

import ru.minovel.vpn.databinding.DialogSplitTunnelAppsBinding

class SplitTunnelAppFilterWatcher(
    private val dialogBinding: DialogSplitTunnelAppsBinding,
    private val showSystemApps: Ref.BooleanRef,
    private val allApps: List<TunnelAppInfo>,
    private val userFacingApps: List<TunnelAppInfo>,
    private val visibleApps: Ref.ObjectRef<List<TunnelAppInfo>>,
    private val adapter: ArrayAdapter<String>,
    private val activity: MainActivity,
    private val selected: MutableSet<String>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Only afterTextChanged acts, so each edit filters once with the final text.
     */
    override fun afterTextChanged(s: Editable?) = applyFilter(
        dialogBinding = dialogBinding,
        showSystemApps = showSystemApps,
        allApps = allApps,
        userFacingApps = userFacingApps,
        visibleApps = visibleApps,
        adapter = adapter,
        activity = activity,
        selected = selected,
    )
}
