/*
 * Posts chat, app-update and VPN-alert notifications, each on its own channel with a fixed ID, so
 * a new post replaces the earlier one of the same kind. Every show method first checks its
 * NotificationPreferencesStore toggle and notificationsAllowed, then calls ensureChannels before
 * building. Each one opens MainActivity on a matching tab through MinoVelNav.mainIntent. The
 * update path also keeps the last announced SHA in SecurePrefs, which clearAll wipes.
 */
package ru.minovel.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object MinoVelNotificationManager {
    private const val PREFS_NAME = "minovel_notifications"
    /**
     * Stores the sha256 of the last update announced, so the same build is announced only once.
     */
    private const val KEY_LAST_UPDATE_SHA = "last_update_sha"
    private const val CHANNEL_CHAT_MESSAGES = "minovel_chat_messages"
    private const val CHANNEL_APP_UPDATES = "minovel_app_updates"
    private const val CHANNEL_VPN_ALERTS = "minovel_vpn_alerts"

    /**
     * The IDs are fixed, so each kind has at most one visible notification, and a repeated notify
     * replaces it.
     */
    private const val NOTIFICATION_CHAT_MESSAGES = 4201
    private const val NOTIFICATION_APP_UPDATE = 4202
    private const val NOTIFICATION_VPN_ALERT = 4203

    /**
     * This is called again before every post. Re-creating a channel with an existing ID only
     * updates its name and description, so the importance and vibration set here take effect only
     * the first time.
     */
    fun ensureChannels(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val chatChannel = NotificationChannel(
            CHANNEL_CHAT_MESSAGES,
            context.getString(R.string.notification_channel_chat_messages),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.notification_channel_chat_messages_desc)
            enableVibration(true)
        }
        val updateChannel = NotificationChannel(
            CHANNEL_APP_UPDATES,
            context.getString(R.string.notification_channel_app_updates),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.notification_channel_app_updates_desc)
        }
        val vpnChannel = NotificationChannel(
            CHANNEL_VPN_ALERTS,
            context.getString(R.string.notification_channel_vpn_alerts),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.notification_channel_vpn_alerts_desc)
        }
        listOf(chatChannel, updateChannel, vpnChannel).forEach(notificationManager::createNotificationChannel)
    }

    /**
     * On API 33 and later the runtime POST_NOTIFICATIONS grant is needed first. After that the
     * user's app-level notification switch decides.
     */
    fun notificationsAllowed(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun showChatMessagesNotification(
        context: Context,
        roomTitle: String,
        senderDisplayName: String,
        previewText: String,
        newMessageCount: Int
    ) {
        if (!NotificationPreferencesStore.isChatMessagesEnabled(context)) return
        if (!notificationsAllowed(context)) return
        ensureChannels(context)
        // With a count of 3 the title shows the room and "3". With 1, 0 or a negative count it
        // shows the room and the sender's name instead.
        val title = if (newMessageCount > 1) {
            context.getString(R.string.notification_chat_title_many, roomTitle, newMessageCount)
        } else {
            context.getString(R.string.notification_chat_title_single, roomTitle, senderDisplayName)
        }
        val summary = previewText.take(180)
        // Each kind uses its own request code (1001, 1002, 1003). The intents differ only in their
        // extras, and extras are ignored when PendingIntents are matched. With a shared code,
        // FLAG_UPDATE_CURRENT would make all three open the same tab.
        val pendingIntent = PendingIntent.getActivity(
            context,
            1001,
            MinoVelNav.mainIntent(context, MinoVelNav.TAB_CHAT),
            pendingIntentFlags()
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_CHAT_MESSAGES)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_CHAT_MESSAGES, notification)
    }

    fun maybeNotifyAppUpdate(context: Context, payload: BootstrapPayload?) {
        if (!NotificationPreferencesStore.isAppUpdatesEnabled(context)) return
        if (!notificationsAllowed(context)) return
        // Uses the first service whose id is "android_apk" or whose kind is "apk". With no payload
        // or no such service, nothing is shown.
        val service = payload?.services
            ?.firstOrNull { it.id == "android_apk" || it.kind == "apk" }
            ?: return
        val remoteSha = service.sha256?.trim().orEmpty()
        if (remoteSha.isBlank()) return
        val installed = AppBuildInfo.installed(context)
        // updatedAtUnix is in seconds and is scaled to milliseconds. If it is missing, there is no
        // notification.
        val remoteUpdatedAtMillis = service.updatedAtUnix?.times(1000L) ?: return
        // There is a 60-second margin. If the installed build is at 1_000_000 ms and the remote
        // one at 1_050_000 ms, then 1_050_000 <= 1_060_000, so it is treated as not newer.
        if (remoteUpdatedAtMillis <= installed.updatedAtMillis + 60_000L) return
        val prefs = SecurePrefs.open(context, PREFS_NAME)
        // An update whose SHA was already announced is skipped, even if its timestamp changes.
        if (prefs.getString(KEY_LAST_UPDATE_SHA, null) == remoteSha) return
        ensureChannels(context)
        val pendingIntent = PendingIntent.getActivity(
            context,
            1002,
            MinoVelNav.mainIntent(context, MinoVelNav.TAB_SETTINGS),
            pendingIntentFlags()
        )
        // The short text falls back from the update time to the file name and then to
        // "MinoVel.apk".
        val text = context.getString(
            R.string.notification_update_text,
            service.updatedAt ?: service.filename ?: "MinoVel.apk"
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_APP_UPDATES)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.notification_update_title))
            .setContentText(text)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(
                        R.string.notification_update_text_long,
                        service.updatedAt.orEmpty(),
                        service.filename ?: "MinoVel.apk"
                    )
                )
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_APP_UPDATE, notification)
        // The SHA is saved only after posting. An early return before this point leaves it
        // unsaved, so a later call can still announce the same build.
        prefs.edit().putString(KEY_LAST_UPDATE_SHA, remoteSha).apply()
    }

    fun showVpnAlert(context: Context, title: String, detail: String) {
        if (!NotificationPreferencesStore.isVpnAlertsEnabled(context)) return
        if (!notificationsAllowed(context)) return
        ensureChannels(context)
        val pendingIntent = PendingIntent.getActivity(
            context,
            1003,
            MinoVelNav.mainIntent(context, MinoVelNav.TAB_VPN),
            pendingIntentFlags()
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_VPN_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(detail)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_VPN_ALERT, notification)
    }

    /**
     * Clearing the prefs also forgets the announced SHA. The next maybeNotifyAppUpdate can then
     * announce the same build again.
     */
    fun clearAll(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_CHAT_MESSAGES)
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_APP_UPDATE)
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_VPN_ALERT)
        SecurePrefs.open(context, PREFS_NAME).edit().clear().apply()
    }

    private fun pendingIntentFlags(): Int {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. A
        // mutability flag is required when targeting Android 12 and later.
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
