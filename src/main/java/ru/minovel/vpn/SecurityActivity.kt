/*
 * Settings screen for the app lock and screen protection, reading and writing every value through
 * AppSecurityManager and showing storage state from SecurePrefs.status. Each button handler
 * changes one setting and then calls renderState, so the status text and button labels are rebuilt
 * from the stored values rather than tracked locally. On every resume the window protection is
 * reapplied and, when requiresUnlock reports a lock, an unlock prompt is started; success
 * re-renders and failure closes the screen. Reset asks for confirmation, wipes local state through
 * AppResetManager and restarts to the main screen.
 */
package ru.minovel.vpn

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ru.minovel.vpn.databinding.ActivitySecurityBinding

class SecurityActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySecurityBinding
    /**
     * Set while an unlock prompt is pending so that repeated onResume calls do not start a second
     * prompt; both prompt callbacks clear it.
     */
    private var unlockPromptInFlight: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window protection is applied before the layout is inflated, and again in onResume and
        // after the toggle, so the window follows the current setting.
        AppSecurityManager.applySecureWindow(this)
        binding = ActivitySecurityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toggleBiometricButton.setOnClickListener { handleBiometricToggle() }
        binding.toggleSecureScreenButton.setOnClickListener { handleSecureScreenToggle() }
        binding.lockNowButton.setOnClickListener {
            // Locking first and then rendering makes the lock line read locked straight away.
            AppSecurityManager.lockNow(this)
            renderState()
            Toast.makeText(this, getString(R.string.toast_security_locked), Toast.LENGTH_SHORT).show()
        }
        binding.resetAppButton.setOnClickListener { confirmReset() }
        binding.openBiometricSettingsButton.setOnClickListener {
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }

        renderState()
    }

    override fun onResume() {
        super.onResume()
        AppSecurityManager.applySecureWindow(this)
        // The unlock check runs on every resume rather than only in onCreate, so a lock set while
        // the screen was in the background is enforced on return.
        ensureUnlockedIfNeeded()
    }

    private fun ensureUnlockedIfNeeded() {
        if (unlockPromptInFlight) return
        if (!AppSecurityManager.requiresUnlock(this)) return
        unlockPromptInFlight = true
        // The first callback re-renders on success and the second finishes the activity; both
        // reset the flag so a later resume can prompt again.
        AppSecurityManager.ensureUnlocked(
            this,
            {
                unlockPromptInFlight = false
                renderState()
            },
            {
                unlockPromptInFlight = false
                finish()
            }
        )
    }

    private fun handleBiometricToggle() {
        val enabled = AppSecurityManager.isBiometricEnabled(this)
        // Turning biometrics off needs no capability check and always succeeds here.
        if (enabled) {
            AppSecurityManager.setBiometricEnabled(this, false)
            renderState()
            Toast.makeText(this, getString(R.string.toast_biometric_disabled), Toast.LENGTH_SHORT).show()
            return
        }
        // Biometrics are switched on only when the capability is READY; every other capability
        // just shows a message and leaves the setting off.
        when (AppSecurityManager.biometricCapability(this)) {
            AppSecurityManager.Capability.READY -> {
                AppSecurityManager.setBiometricEnabled(this, true)
                // The app is locked immediately after enabling, so the status line shows locked
                // and the lock-now button becomes enabled.
                AppSecurityManager.lockNow(this)
                renderState()
                Toast.makeText(this, getString(R.string.toast_biometric_enabled), Toast.LENGTH_SHORT).show()
            }
            AppSecurityManager.Capability.NOT_ENROLLED -> {
                Toast.makeText(this, getString(R.string.security_biometric_not_enrolled), Toast.LENGTH_LONG).show()
            }
            AppSecurityManager.Capability.NO_HARDWARE -> {
                Toast.makeText(this, getString(R.string.security_biometric_no_hardware), Toast.LENGTH_LONG).show()
            }
            AppSecurityManager.Capability.UNAVAILABLE -> {
                Toast.makeText(this, getString(R.string.security_biometric_unavailable), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun handleSecureScreenToggle() {
        // The stored value is flipped, for example enabled true becomes false, and the same
        // newValue picks the toast text.
        val newValue = !AppSecurityManager.isSecureScreenEnabled(this)
        AppSecurityManager.setSecureScreenEnabled(this, newValue)
        // Reapplying here makes the change take effect on this window without leaving the screen.
        AppSecurityManager.applySecureWindow(this)
        renderState()
        Toast.makeText(
            this,
            getString(if (newValue) R.string.toast_secure_screen_enabled else R.string.toast_secure_screen_disabled),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun renderState() {
        val biometricEnabled = AppSecurityManager.isBiometricEnabled(this)
        val secureScreenEnabled = AppSecurityManager.isSecureScreenEnabled(this)
        val lockedNow = AppSecurityManager.requiresUnlock(this)
        val capability = AppSecurityManager.biometricCapability(this)
        // SecurePrefs.status reopens the encrypted store on each render instead of using its
        // cache, and that open can run the one-time migration.
        val workspaceStatus = SecurePrefs.status(this, "minovel_workspace")
        val appSecurityStatus = SecurePrefs.status(this, "minovel_app_security")

        binding.securityStatus.text = buildString {
            append(getString(R.string.security_status_biometric)).append(": ")
                .append(getString(if (biometricEnabled) R.string.security_enabled else R.string.security_disabled))
                .append('\n')
            append(getString(R.string.security_status_secure_screen)).append(": ")
                .append(getString(if (secureScreenEnabled) R.string.security_enabled else R.string.security_disabled))
                .append('\n')
            append(getString(R.string.security_status_lock)).append(": ")
                .append(getString(if (lockedNow) R.string.security_locked else R.string.security_unlocked))
                .append('\n')
            append(getString(R.string.security_status_capability)).append(": ")
                .append(localizeCapability(capability))
                .append('\n')
            append(getString(R.string.security_status_storage)).append(": ")
                .append(
                    if (workspaceStatus.encrypted && appSecurityStatus.encrypted) {
                        getString(R.string.security_storage_protected)
                    } else {
                        getString(R.string.security_storage_fallback)
                    }
                )
        }

        binding.toggleBiometricButton.text = getString(
            if (biometricEnabled) R.string.security_disable_biometric else R.string.security_enable_biometric
        )
        binding.toggleSecureScreenButton.text = getString(
            if (secureScreenEnabled) R.string.security_disable_secure_screen else R.string.security_enable_secure_screen
        )
        // Locking on demand is offered only while biometrics are enabled.
        binding.lockNowButton.isEnabled = biometricEnabled
    }

    private fun confirmReset() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.security_reset_title))
            .setMessage(getString(R.string.security_reset_message))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.security_reset_confirm) { _, _ ->
                AppResetManager.wipeLocalState(this)
                Toast.makeText(this, getString(R.string.toast_security_reset_done), Toast.LENGTH_LONG).show()
                AppResetManager.restartToMain(this)
            }
            .show()
    }

    /**
     * The when has no else branch, so adding a Capability value stops compiling until it is given
     * a label here.
     */
    private fun localizeCapability(capability: AppSecurityManager.Capability): String {
        return when (capability) {
            AppSecurityManager.Capability.READY -> getString(R.string.security_capability_ready)
            AppSecurityManager.Capability.NOT_ENROLLED -> getString(R.string.security_capability_not_enrolled)
            AppSecurityManager.Capability.NO_HARDWARE -> getString(R.string.security_capability_no_hardware)
            AppSecurityManager.Capability.UNAVAILABLE -> getString(R.string.security_capability_unavailable)
        }
    }

    companion object {
        /**
         * Launches this screen from any AppCompatActivity with a plain explicit intent.
         */
        fun open(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, SecurityActivity::class.java))
        }
    }
}
