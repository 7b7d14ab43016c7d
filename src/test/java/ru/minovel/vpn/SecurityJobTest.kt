/*
 * Exercises the app lock and screen protection: SecurityActivity's toggles, locking on return from
 * the background with a biometric prompt, and AppSecurityManager's lock rules. Biometric
 * availability is set through ShadowBiometricManager, and prompts are answered through
 * ShadowBiometricPrompt with success or an error. The process lifecycle owner is a singleton set
 * up once per JVM, so watchThisProcess attaches it to the current application before the
 * background steps. backgroundAndBack moves MainActivity through stop and restart with enough fake
 * time for the owner's delayed stop report.
 */
package ru.minovel.vpn

import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(ProviderInstallingTestRunner::class)
class SecurityJobTest {
    private val app = RuntimeEnvironment.getApplication()


    /**
     * Sets what the shadowed BiometricManager reports when asked whether authentication is
     * possible.
     */
    private fun biometricsReady(ready: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(ready)

    /**
     * androidx.startup runs once per JVM, so ProcessLifecycleOwner (a process singleton) watches only the first
     * test's app: attach it to this app as a fresh process would have it.
     */
    private fun watchThisProcess() {
        // Reads the application's private lifecycle callback list by reflection; a callback whose
        // class name starts with ProcessLifecycleOwner's, inner classes included, means this app
        // is already watched.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks").apply { isAccessible = true }.get(app) as List<*>
        if (callbacks.any { it!!.javaClass.name.startsWith(ProcessLifecycleOwner::class.java.name) }) return
        val owner = ProcessLifecycleOwner.get()
        // Resets the owner's counters and sent flags to those of a process with no started
        // activity, so the next start here counts as coming to the foreground.
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        // Running the initializer registers the owner's callbacks on this application.
        ProcessLifecycleInitializer().create(app)
    }

    /** The whole app leaves the foreground (ProcessLifecycleOwner reports its stop after a delay), then comes back. */
    private fun backgroundAndBack(main: ActivityController<MainActivity>) {
        main.pause().stop()
        // One second of fake time lets the owner's delayed stop report run before the activity
        // comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun securityScreenAndUnlockOnReturn() {
        watchThisProcess()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { main ->
            main.get().findViewById<View>(R.id.openSecurityButton)!!.performClick()
            // The security screen is built from the intent MainActivity started.
            val opened = shadowOf(main.get()).nextStartedActivity
            Robolectric.buildActivity(SecurityActivity::class.java, opened).setup().use { security ->
                val activity = security.get()
                fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()
                val status = activity.findViewById<TextView>(R.id.securityStatus)!!
                fun secureFlag() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

                // Without a sensor, enabling biometrics is refused with a toast and the setting
                // stays off.
                biometricsReady(false)
                click(R.id.toggleBiometricButton)
                assertEquals("На устройстве нет биометрического датчика.", ShadowToast.getTextOfLatestToast())
                assertFalse(AppSecurityManager.isBiometricEnabled(app))

                biometricsReady(true)
                click(R.id.toggleBiometricButton)
                assertEquals("Вход по биометрии включён", ShadowToast.getTextOfLatestToast())
                assertTrue(status.text.toString(), status.text.contains("Вход по биометрии: включено"))
                // Right after enabling, the status already reads locked.
                assertTrue(status.text.toString(), status.text.contains("Блокировка: заблокировано"))

                // Screen protection starts on, and the button switches FLAG_SECURE off and back
                // on.
                assertTrue(secureFlag())
                click(R.id.toggleSecureScreenButton)
                assertFalse(secureFlag())
                assertTrue(status.text.toString(), status.text.contains("Защита экрана: выключено"))
                click(R.id.toggleSecureScreenButton)
                assertTrue(secureFlag())

                // Unlocking first makes lock-now visible as a change in requiresUnlock.
                AppSecurityManager.markUnlocked(app)
                click(R.id.lockNowButton)
                assertEquals("Приложение заблокировано", ShadowToast.getTextOfLatestToast())
                assertTrue(AppSecurityManager.requiresUnlock(app))

                click(R.id.openBiometricSettingsButton)
                assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
                // The security screen is stopped before MainActivity goes through its background
                // trip.
                security.pause().stop()
            }

            // Back from the background with the lock on: the prompt asks, success lets the screen in.
            AppSecurityManager.markUnlocked(app)
            backgroundAndBack(main)
            assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(AppSecurityManager.requiresUnlock(app))
            assertEquals("Приложение разблокировано.", main.get().findViewById<TextView>(R.id.statusText)!!.text.toString())
            // After success the task stays in front.
            assertFalse(shadowOf(main.get()).isTaskMovedToBack)

            // A cancelled prompt leaves: the task goes to the back, still locked.
            backgroundAndBack(main)
            // A user cancel sends the task to the back and leaves the lock in place.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shadowOf(main.get()).isTaskMovedToBack)
            assertTrue(AppSecurityManager.requiresUnlock(app))
        }
    }

    @Test
    fun lockRules() {
        // Without biometrics neither the background nor lock-now locks.
        AppSecurityManager.markAppBackgrounded(app)
        AppSecurityManager.lockNow(app)
        assertFalse(AppSecurityManager.requiresUnlock(app))
        assertTrue(AppSecurityManager.isSecureScreenEnabled(app))

        AppSecurityManager.setBiometricEnabled(app, true)
        // Enabling biometrics alone does not lock; the background mark does.
        assertFalse(AppSecurityManager.requiresUnlock(app))
        AppSecurityManager.markAppBackgrounded(app)
        assertTrue(AppSecurityManager.requiresUnlock(app))
        AppSecurityManager.markUnlocked(app)
        assertFalse(AppSecurityManager.requiresUnlock(app))
        // markUnlocked records a positive unlock time.
        assertTrue(AppSecurityManager.lastUnlockAt(app) > 0)

        // Turning biometrics off drops a pending lock; turning them on again doesn't bring it back.
        AppSecurityManager.lockNow(app)
        AppSecurityManager.setBiometricEnabled(app, false)
        AppSecurityManager.setBiometricEnabled(app, true)
        assertFalse(AppSecurityManager.requiresUnlock(app))

        // Locked, with no usable authenticator: failure at once, no prompt.
        AppSecurityManager.lockNow(app)
        biometricsReady(false)
        Robolectric.buildActivity(SecurityActivity::class.java).create().use { controller ->
            val outcomes = mutableListOf<String>()
            // While locked with no authenticator, ensureUnlocked calls the failure callback at
            // once and shows no prompt; once unlocked, it calls the success callback even without
            // an authenticator.
            AppSecurityManager.ensureUnlocked(controller.get(), { outcomes += "unlocked" }, { outcomes += "failed" })
            assertEquals(listOf("failed"), outcomes)
            assertNull(ShadowBiometricPrompt.getCurrentPrompt())
            AppSecurityManager.markUnlocked(app)
            AppSecurityManager.ensureUnlocked(controller.get(), { outcomes += "unlocked" }, { outcomes += "failed" })
            assertEquals(listOf("failed", "unlocked"), outcomes)
        }

        // Locked out after too many tries: the prompt's end closes the locked screen.
        AppSecurityManager.lockNow(app)
        biometricsReady(true)
        Robolectric.buildActivity(SecurityActivity::class.java).setup().use { controller ->
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out")
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(controller.get().isFinishing)
        }
    }
}
