package com.galretix.galretix360

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class RequestStatusListenerHandle(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    /**
     * Unregisters the listener when the effect leaves, so no later updates arrive.
     */
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
