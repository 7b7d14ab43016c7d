/*
 * Stores app-lock and secure-screen settings in one SecurePrefs file and guards the UI with a
 * biometric or device-credential prompt. The unlock_required flag holds the lock state:
 * markAppBackgrounded and lockNow set it, markUnlocked clears it and records the time, and
 * requiresUnlock honours it only while biometrics are enabled. ensureUnlocked reads that state,
 * checks the authenticator's capability and shows BiometricPrompt, then ends in either onUnlocked
 * or onFailure. The secure-screen setting is applied to each Activity window separately through
 * FLAG_SECURE.
 */
package ru.minovel.vpn

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.WindowManager

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object AppSecurityManager {
    enum class Capability {
        READY,
        NO_HARDWARE,
        NOT_ENROLLED,
        UNAVAILABLE,
    }

    private const val PREFS_NAME = "minovel_app_security"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    private const val KEY_SECURE_SCREEN_ENABLED = "secure_screen_enabled"
    private const val KEY_UNLOCK_REQUIRED = "unlock_required"
    private const val KEY_LAST_UNLOCK_AT = "last_unlock_at"

    fun isBiometricEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_BIOMETRIC_ENABLED, false)

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        // requiresUnlock reads the stored values from before this edit. When biometrics were off,
        // it returns false, so turning the feature on never locks the app at once. Turning it off
        // always clears the pending lock.
        prefs(context)
            .edit()
            .putBoolean(KEY_BIOMETRIC_ENABLED, enabled)
            .putBoolean(KEY_UNLOCK_REQUIRED, enabled && requiresUnlock(context))
            .apply()
    }

    /**
     * Defaults to true, so screens are protected unless the user has turned this off.
     */
    fun isSecureScreenEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_SECURE_SCREEN_ENABLED, true)

    fun setSecureScreenEnabled(context: Context, enabled: Boolean) {
        prefs(context)
            .edit()
            .putBoolean(KEY_SECURE_SCREEN_ENABLED, enabled)
            .apply()
    }

    /**
     * Clearing the flag in the else branch lets a disabled setting undo an earlier addFlags on the
     * same window.
     */
    fun applySecureWindow(activity: Activity) {
        if (isSecureScreenEnabled(activity)) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Queries the same authenticator set that the prompt requests, weak biometrics or device
     * credential, so READY means the prompt can run. Any other status code maps to UNAVAILABLE.
     */
    fun biometricCapability(context: Context): Capability {
        return when (
            BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
        ) {
            BiometricManager.BIOMETRIC_SUCCESS -> Capability.READY
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Capability.NO_HARDWARE
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Capability.NOT_ENROLLED
            else -> Capability.UNAVAILABLE
        }
    }

    /**
     * Does nothing while biometrics are disabled, so backgrounding only arms the lock when the
     * feature is on.
     */
    fun markAppBackgrounded(context: Context) {
        if (!isBiometricEnabled(context)) return
        prefs(context)
            .edit()
            .putBoolean(KEY_UNLOCK_REQUIRED, true)
            .apply()
    }

    fun markUnlocked(context: Context) {
        prefs(context)
            .edit()
            .putBoolean(KEY_UNLOCK_REQUIRED, false)
            .putLong(KEY_LAST_UNLOCK_AT, System.currentTimeMillis())
            .apply()
    }

    fun lockNow(context: Context) {
        prefs(context)
            .edit()
            .putBoolean(KEY_UNLOCK_REQUIRED, true)
            .apply()
    }

    fun requiresUnlock(context: Context): Boolean {
        return isBiometricEnabled(context) && prefs(context).getBoolean(KEY_UNLOCK_REQUIRED, false)
    }

    /**
     * 0 means no unlock has been recorded since install or the last clearAll.
     */
    fun lastUnlockAt(context: Context): Long = prefs(context).getLong(KEY_LAST_UNLOCK_AT, 0L)

    /**
     * Removing every key turns biometrics off, returns secure screen to its default of on, and
     * leaves no pending lock.
     */
    fun clearAll(context: Context) {
        prefs(context)
            .edit()
            .clear()
            .apply()
    }

    fun ensureUnlocked(
        activity: FragmentActivity,
        onUnlocked: () -> Unit,
        onFailure: () -> Unit,
    ) {
        // Passes straight through when nothing is pending or biometrics are disabled.
        if (!requiresUnlock(activity)) {
            onUnlocked()
            return
        }
        // Without a usable authenticator, the lock cannot be lifted, so this reports failure
        // instead of letting the user in.
        if (biometricCapability(activity) != Capability.READY) {
            onFailure()
            return
        }

        // Callbacks run on the main thread, so onUnlocked and onFailure can touch the UI directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The lock is cleared before onUnlocked runs, so any requiresUnlock check made
                    // inside that callback already returns false.
                    markUnlocked(activity)
                    onUnlocked()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Every error ends the prompt, a lockout or timeout as well as a cancel, so
                    // each is reported as a failure
                    onFailure()
                }

                // A rejected attempt keeps the prompt open for another try
                override fun onAuthenticationFailed() {}
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.security_prompt_title))
                .setSubtitle(activity.getString(R.string.security_prompt_subtitle))
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build(),
        )
    }

    private fun prefs(context: Context): SharedPreferences = SecurePrefs.open(context, PREFS_NAME)
}
