/*
 * Handles the system-apps switch in the split-tunnel dialog by passing each change, with the
 * dialog state it holds, to onSplitTunnelCheckedChanged, which stores the flag and filters again.
 */
package ru.minovel.vpn

import android.widget.ArrayAdapter
import android.widget.CompoundButton

import kotlin.jvm.internal.Ref

import ru.minovel.vpn.databinding.DialogSplitTunnelAppsBinding

class SplitTunnelSystemAppsListener(
    private val showSystemApps: Ref.BooleanRef,
    private val dialogBinding: DialogSplitTunnelAppsBinding,
    private val allApps: List<TunnelAppInfo>,
    private val userFacingApps: List<TunnelAppInfo>,
    private val visibleApps: Ref.ObjectRef<List<TunnelAppInfo>>,
    private val adapter: ArrayAdapter<String>,
    private val activity: MainActivity,
    private val selected: Set<String>,
) : CompoundButton.OnCheckedChangeListener {
    /**
     * The selection set is passed on unchanged, so ticks follow the same packages after the list
     * changes.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) = onSplitTunnelCheckedChanged(
        showSystemApps = showSystemApps,
        dialogBinding = dialogBinding,
        allApps = allApps,
        userFacingApps = userFacingApps,
        visibleApps = visibleApps,
        adapter = adapter,
        activity = activity,
        selected = selected,
        button = button,
        isChecked = isChecked,
    )
}
