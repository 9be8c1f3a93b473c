package com.galretix.galretix360

import android.content.Context
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Calls to the EXAMPLO platform made from the main screen.
 */
object ArcApiClient {

    /**
     * Sends the push token with the pairing code to /api/registerToken (sendTokenRequest). Without
     * a token nothing is sent. onResult always runs on the main thread.
     */
    fun registerPhone(
        context: Context,
        code: String,
        deviceName: String,
        token: String?,
        onResult: (Boolean, String?) -> Unit
    ) {
        val activity = context as MainActivity
        if (token.isNullOrBlank()) {
            val message = activity.tr(TextKey.TOKEN_WAIT_TOAST)
            activity.showToast(message)
            onResult(false, message)
            return
        }
        val prefs = context.getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE)
        val payload = JSONObject()
            .put("token", token)
            .put("code", code)
            .put("device_name", deviceName)
            .toString()
        val url = ForegroundService.platformUrl(prefs, "${ForegroundService.BASE_URL}/api/registerToken")
        activity.lifecycleScope.launch(Dispatchers.IO) {
            activity.sendTokenRequest(payload, url, prefs, token, code, context, onResult)
        }
    }
}
