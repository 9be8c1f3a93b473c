package com.galretix.galretix360

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal fun MainActivity.cameraFoundHandler(
    prefs: SharedPreferences,
    context: Context,
    foundDevices: MutableState<List<Pair<String, String>>>,
    rememberedCamera: MutableState<Pair<String, String>?>
): (String, String) -> Unit {
    return { ip, cameraInfo ->
        val updated = foundDevices.value + (ip to cameraInfo)
        // A repeated IP keeps its first entry and name here, though the preferences below store
        // the new name.
        foundDevices.value = updated.distinctBy { it.first }
        // Success resets the failure count.
        prefs.edit()
            .putString("camera_ip", ip)
            .putString("camera_name", cameraInfo)
            .putLong("camera_last_ok_at", System.currentTimeMillis())
            .putInt("camera_consecutive_failures", 0)
            .apply()
        rememberedCamera.value = Pair(ip, cameraInfo)
        if (isMonitoringRequested(context)) {
            startControllerService(context, false)
            sendHeartbeat(true)
        }
    }
}
