/*
 * Keeps one NativeVpnState snapshot (running flag, mode, message, timestamp) in a SecurePrefs file
 * and rebuilds it on read, with absent keys falling back to false, null and 0. Each write batches
 * all four keys into one edit applied asynchronously. clear stores a stopped state stamped with
 * the current time instead of deleting the keys.
 */
package ru.minovel.vpn

import android.content.Context

object NativeVpnStateStore {
    private const val PREFS = "minovel_native_vpn"
    private const val KEY_RUNNING = "running"
    private const val KEY_MODE = "mode"
    private const val KEY_MESSAGE = "message"
    private const val KEY_UPDATED_AT = "updated_at"

    fun read(context: Context): NativeVpnState {
        val prefs = SecurePrefs.open(context, PREFS)
        return NativeVpnState(
            running = prefs.getBoolean(KEY_RUNNING, false),
            mode = NativeVpnMode.fromWireValue(prefs.getString(KEY_MODE, null)),
            message = prefs.getString(KEY_MESSAGE, null),
            updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L)
        )
    }

    fun write(context: Context, state: NativeVpnState) {
        SecurePrefs.open(context, PREFS)
            .edit()
            .putBoolean(KEY_RUNNING, state.running)
            .putString(KEY_MODE, state.mode?.wireValue)
            .putString(KEY_MESSAGE, state.message)
            .putLong(KEY_UPDATED_AT, state.updatedAt)
            .apply()
    }

    /**
     * After this call, read reports running false and no mode, with updatedAt set to the moment of
     * clearing.
     */
    fun clear(context: Context, message: String? = null) {
        write(
            context = context,
            state = NativeVpnState(
                running = false,
                mode = null,
                message = message,
                updatedAt = System.currentTimeMillis()
            )
        )
    }
}
