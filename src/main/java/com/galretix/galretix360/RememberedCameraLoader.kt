package com.galretix.galretix360

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun loadRememberedCamera(
    prefs: SharedPreferences,
    rememberedCamera: MutableState<Pair<String, String>?>
) {
    val savedIp = prefs.getString("camera_ip", null)
    val savedName = prefs.getString("camera_name", null)
    // Both values must be present, otherwise the remembered camera is left unchanged.
    if (savedIp != null && savedName != null) {
        rememberedCamera.value = Pair(savedIp, savedName)
    }
}
