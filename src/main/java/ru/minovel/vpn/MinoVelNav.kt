/*
 * Builds the intent that notifications use to open MainActivity on a chosen tab.
 */
package ru.minovel.vpn

import android.content.Context
import android.content.Intent

object MinoVelNav {
    const val EXTRA_OPEN_TAB = "ru.minovel.vpn.extra.OPEN_TAB"
    const val EXTRA_FROM_NOTIFICATION = "ru.minovel.vpn.extra.FROM_NOTIFICATION"

    /**
     * These are the values sent in EXTRA_OPEN_TAB.
     */
    const val TAB_VPN = "vpn"
    const val TAB_CHAT = "chat"
    const val TAB_SETTINGS = "settings"

    @JvmStatic
    fun mainIntent(context: Context, tab: String): Intent {
        return Intent(context, MainActivity::class.java).apply {
            action = "APP_OPEN_FROM_V2RAY_NOTIFICATION_INTENT"
            putExtra(EXTRA_OPEN_TAB, tab)
            putExtra(EXTRA_FROM_NOTIFICATION, true)
            // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task and
            // passes it this intent, instead of stacking a new instance.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }
}
