/*
 * Keeps public-route recovery progress in a `SecurePrefs` store. Plans are identified by
 * "nodeId:modeWireValue" keys, and failed keys build up in a pipe-separated set next to the last
 * failure, the recovery target, a DPI profile escalation pair, and the time of the last attempt.
 * `read` parses all of these back into a `PublicAutoRecoveryState`. Each mark function overwrites
 * only its own fields and stamps the attempt time, and `clear` wipes the store.
 */
package ru.minovel.vpn

import android.content.Context

object PublicAutoRecoveryManager {
    private const val PREFS: String = "minovel_public_recovery"
    private const val KEY_ATTEMPTED: String = "attempted_keys"
    private const val KEY_LAST_FAILURE: String = "last_failure_key"
    private const val KEY_LAST_TARGET: String = "last_recovery_target_key"
    private const val KEY_LAST_PROFILE_FROM: String = "last_profile_escalation_from"
    private const val KEY_LAST_PROFILE_TO: String = "last_profile_escalation_to"
    private const val KEY_LAST_ATTEMPT_AT: String = "last_attempt_at"

    fun planKey(plan: PublicAccessPlan): String {
        // E.g. node "n1" with mode wire value "tcp" gives "n1:tcp".
        return "${plan.node.nodeId}:${plan.mode.wireValue}"
    }

    fun read(context: Context): PublicAutoRecoveryState {
        val prefs = SecurePrefs.open(context, PREFS)
        // A missing value splits into one blank entry that the filter removes, giving an empty
        // set.
        val attemptedRaw = prefs.getString(KEY_ATTEMPTED, "").orEmpty()
        return PublicAutoRecoveryState(
            attemptedKeys = attemptedRaw.split("|")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet(),
            lastFailureKey = prefs.getString(KEY_LAST_FAILURE, null),
            lastRecoveryTargetKey = prefs.getString(KEY_LAST_TARGET, null),
            lastProfileEscalationFrom = prefs.getString(KEY_LAST_PROFILE_FROM, null),
            lastProfileEscalationTo = prefs.getString(KEY_LAST_PROFILE_TO, null),
            lastAttemptAt = prefs.getLong(KEY_LAST_ATTEMPT_AT, 0L),
        )
    }

    fun markFailedPlan(context: Context, plan: PublicAccessPlan) {
        val state = read(context)
        val key = planKey(plan)
        // Set union, so marking the same plan twice stores it once.
        val attempted = state.attemptedKeys + key
        SecurePrefs.open(context, PREFS).edit()
            .putString(KEY_ATTEMPTED, attempted.joinToString("|"))
            .putString(KEY_LAST_FAILURE, key)
            .putLong(KEY_LAST_ATTEMPT_AT, System.currentTimeMillis())
            .apply()
    }

    fun markRecoveryTarget(context: Context, plan: PublicAccessPlan) {
        // Leaves the attempted set and last failure untouched.
        SecurePrefs.open(context, PREFS).edit()
            .putString(KEY_LAST_TARGET, planKey(plan))
            .putLong(KEY_LAST_ATTEMPT_AT, System.currentTimeMillis())
            .apply()
    }

    fun markProfileEscalation(context: Context, from: PublicDpiProfile, to: PublicDpiProfile) {
        SecurePrefs.open(context, PREFS).edit()
            .putString(KEY_LAST_PROFILE_FROM, from.wireValue)
            .putString(KEY_LAST_PROFILE_TO, to.wireValue)
            .putLong(KEY_LAST_ATTEMPT_AT, System.currentTimeMillis())
            .apply()
    }

    fun clear(context: Context) {
        // Removes every key, so a later `read` returns an empty set, nulls and 0.
        SecurePrefs.open(context, PREFS).edit().clear().apply()
    }
}
