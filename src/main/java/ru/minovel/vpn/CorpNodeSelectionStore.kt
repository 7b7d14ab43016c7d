/*
 * Stores the chosen node id in its own SecurePrefs file. Because -1 is the default for a missing
 * key, readNodeId returns null when nothing is stored and also when the stored value is zero or
 * negative.
 */
package ru.minovel.vpn

import android.content.Context

object CorpNodeSelectionStore {
    private const val PREFS = "minovel_corp_selection"
    private const val KEY_NODE_ID = "node_id"

    fun readNodeId(context: Context): Int? {
        val value = SecurePrefs.open(context, PREFS).getInt(KEY_NODE_ID, -1)
        return value.takeIf { it > 0 }
    }

    fun writeNodeId(context: Context, nodeId: Int) {
        SecurePrefs.open(context, PREFS)
            .edit()
            .putInt(KEY_NODE_ID, nodeId)
            .apply()
    }

    fun clear(context: Context) {
        SecurePrefs.open(context, PREFS).edit().remove(KEY_NODE_ID).apply()
    }
}
