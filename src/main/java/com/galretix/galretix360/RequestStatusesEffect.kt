package com.galretix.galretix360

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun DisposableEffectScope.requestStatusesEffect(
    prefs: SharedPreferences,
    requestStatuses: SnapshotStateList<String>
): DisposableEffectResult {
    // The returned handle keeps this listener strongly referenced, since SharedPreferences holds
    // its listeners only weakly.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPrefs: SharedPreferences, key: String? ->
        when (key) {
            "requestStatuses" -> {
                val updated = sharedPrefs.getStringSet("requestStatuses", emptySet()) ?: emptySet()
                requestStatuses.clear()
                requestStatuses.addAll(updated)
            }
        }
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    return RequestStatusListenerHandle(prefs, listener)
}
