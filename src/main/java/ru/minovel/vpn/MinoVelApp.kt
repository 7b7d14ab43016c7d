/*
 * Application class that sets up process-wide state at startup and reacts when the whole app goes
 * to the background.
 */
package ru.minovel.vpn

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * onStop comes from ProcessLifecycleOwner, so it fires once after the last activity stops, not
 * once for each activity.
 */
class MinoVelApp : Application(), DefaultLifecycleObserver { override fun onCreate() { super<Application>.onCreate(); AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); MinoVelNotificationManager.ensureChannels(this); WorkspaceSyncManager.ensureScheduled(this); ChatSyncManager.ensureScheduled(this); ProcessLifecycleOwner.get().lifecycle.addObserver(this) } override fun onStop(owner: LifecycleOwner) { AppSecurityManager.markAppBackgrounded(this) } }
