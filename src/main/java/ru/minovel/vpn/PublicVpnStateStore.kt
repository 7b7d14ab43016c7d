/*
 * Saves one PublicVpnState in the preferences file named by PREFS, with one key per field. write
 * turns nulls into the sentinel -1 for the node id and the latency, and stores the mode as its
 * wire value. read turns these back, so a null is restored as null. clear is write with an idle
 * state stamped with the current time. The object keeps no state, and each call opens the store
 * again.
 */
package ru.minovel.vpn

import android.content.Context

object PublicVpnStateStore {
  /**
   * Every key below is stored in this one file, so renaming a key leaves values saved under the
   * old name unread.
   */
  private const val PREFS = "minovel_public_vpn"
  private const val KEY_RUNNING = "running"
  private const val KEY_NODE_ID = "node_id"
  private const val KEY_NODE_LABEL = "node_label"
  private const val KEY_MODE = "mode"
  private const val KEY_MESSAGE = "message"
  private const val KEY_LATENCY_MS = "latency_ms"
  private const val KEY_DATAPLANE_OK = "dataplane_ok"
  private const val KEY_LAST_PROBE_AT = "last_probe_at"
  private const val KEY_UPDATED_AT = "updated_at"

  fun read(context: Context): PublicVpnState {
    val prefs = SecurePrefs.open(context, PREFS)
    // -1 is stored when the value is absent
    val latency = prefs.getLong(KEY_LATENCY_MS, -1L)
    // Any stored id of 0 or below reads as null, so a null id round-trips: null is written as -1
    // and read back as null.
    return PublicVpnState(
      running = prefs.getBoolean(KEY_RUNNING, false),
      nodeId = prefs.getInt(KEY_NODE_ID, -1).takeIf { it > 0 },
      nodeLabel = prefs.getString(KEY_NODE_LABEL, null),
      mode = PublicRouteMode.fromWireValue(prefs.getString(KEY_MODE, null)),
      message = prefs.getString(KEY_MESSAGE, null),
      latencyMs = latency.takeIf { it >= 0L },
      dataplaneOk = prefs.getBoolean(KEY_DATAPLANE_OK, false),
      lastProbeAt = prefs.getLong(KEY_LAST_PROBE_AT, 0L),
      updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L)
    )
  }

  fun write(context: Context, state: PublicVpnState) {
    SecurePrefs.open(context, PREFS).edit()
      .putBoolean(KEY_RUNNING, state.running)
      .putInt(KEY_NODE_ID, state.nodeId ?: -1)
      .putString(KEY_NODE_LABEL, state.nodeLabel)
      .putString(KEY_MODE, state.mode?.wireValue)
      .putString(KEY_MESSAGE, state.message)
      .putLong(KEY_LATENCY_MS, state.latencyMs ?: -1L)
      .putBoolean(KEY_DATAPLANE_OK, state.dataplaneOk)
      .putLong(KEY_LAST_PROBE_AT, state.lastProbeAt)
      .putLong(KEY_UPDATED_AT, state.updatedAt)
      .apply()
  }

  /**
   * Only the given message survives the reset. lastProbeAt goes back to 0, while updatedAt gets
   * the current time.
   */
  fun clear(context: Context, message: String? = null) {
    write(
      context,
      PublicVpnState(
        running = false,
        nodeId = null,
        nodeLabel = null,
        mode = null,
        message = message,
        latencyMs = null,
        dataplaneOk = false,
        lastProbeAt = 0L,
        updatedAt = System.currentTimeMillis()
      )
    )
  }
}
