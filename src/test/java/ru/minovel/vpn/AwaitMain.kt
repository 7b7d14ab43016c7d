package ru.minovel.vpn

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and lets background threads work) until the condition holds, or fails after the timeout. */
fun awaitMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(50)
    }
}
