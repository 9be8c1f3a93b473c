/*
 * Runs a repeating one-minute check that restarts ForegroundService when its alive mark grows
 * stale. Each alarm reads the shared prefs and stops without rescheduling if monitoring is off.
 * Otherwise it restarts the service when the mark is older than 30 s and then sets the next alarm,
 * so the chain lives only as long as a session. schedule and cancel build the same PendingIntent
 * with one fixed request code, so a new schedule replaces the pending alarm instead of adding a
 * second one.
 */
package com.galretix.galretix360

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * While a tracking session is on, an alarm brings a stopped ForegroundService back. The service
 * writes "service_alive_at" on every heartbeat (about every 8 s); an older mark means it stopped.
 */
class GalretixWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val prefs = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        // Returning here ends the alarm chain, because schedule is not called.
        if (!ForegroundService.isMonitoringEnabled(prefs)) return

        // A missing mark reads as 0, so it always counts as stale. Example: a mark at 100 000 ms
        // and now at 135 000 ms differ by 35 000, which is over 30 000, so the service is
        // restarted.
        if (System.currentTimeMillis() - prefs.getLong("service_alive_at", 0L) > STALE_AFTER_MS) {
            ForegroundService.addRequestStatus(prefs, "Watchdog: service restarted")
            val start = Intent(context, ForegroundService::class.java).apply {
                action = ForegroundService.ACTION_START
                // setPackage keeps the start intent inside this app.
                setPackage(context.packageName)
            }
            ContextCompat.startForegroundService(context, start)
        }
        // The next check is set even after a restart, since each alarm fires only once.
        schedule(context, "watchdog")
    }

    companion object {
        // ForegroundService uses 3600 to 3602.
        private const val REQUEST_CODE = 3603
        private const val INTERVAL_MS = 60_000L
        private const val STALE_AFTER_MS = 30_000L

        private fun pendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, GalretixWatchdogReceiver::class.java)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
        }

        /**
         * Sets (or replaces) the next check, exact when the system allows exact alarms.
         */
        fun schedule(context: Context, reason: String) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            val triggerAt = System.currentTimeMillis() + INTERVAL_MS
            // Before Android 12 exact alarms need no permission; from then on,
            // canScheduleExactAlarms tells whether the user has allowed them.
            val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
            if (exactAllowed) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context))
            } else {
                // This inexact fallback may arrive later than 60 s while the device is idle.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context))
            }
            Log.d("Watchdog", "scheduled ($reason) exact=$exactAllowed")
        }

        fun cancel(context: Context) {
            context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(context))
        }
    }
}
