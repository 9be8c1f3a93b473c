package com.galretix.galretix360

import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Mirrors the stored monitoring flags into the UI state once a second.
internal suspend fun monitoringPoll(
    prefs: SharedPreferences,
    monitoringEnabled: MutableState<Boolean>,
    monitoringUntilAt: MutableLongState,
    monitoringBusy: MutableState<Boolean>,
    monitoringStopPending: MutableState<Boolean>
) {
    // Loops until the calling coroutine is cancelled at delay, so stored changes reach the UI at
    // most a second late.
    while (true) {
        monitoringEnabled.value = prefs.getBoolean("background_monitoring_enabled", false)
        // Reads 0 when no end time is stored.
        monitoringUntilAt.longValue = prefs.getLong("background_monitoring_until_at", 0L)
        monitoringBusy.value = prefs.getBoolean("photo_capture_busy", false)
        monitoringStopPending.value = prefs.getBoolean("background_monitoring_stop_after_current", false)
        delay(1000)
    }
}
