package com.galretix.galretix360

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.messaging.FirebaseMessaging

internal suspend fun MainActivity.loadFcmToken(
    prefs: SharedPreferences,
    context: Context,
    fcmToken: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // The token arrives asynchronously, after this function returns; isLoading clears on success
    // and on failure.
    FirebaseMessaging.getInstance().token
        .addOnCompleteListener { task ->
            if (task.isSuccessful) {
                fcmToken.value = task.result
                Log.d("FCM", "Token generated")
            } else {
                val error = task.exception?.localizedMessage ?: tr(TextKey.UNKNOWN_ERROR)
                errorMessage.value = error
                Log.e("FCM", "Failed to generate token", task.exception)
            }
            isLoading.value = false
        }
    // This check does not wait for the new token: a token saved earlier is enough to restart
    // monitoring.
    val savedToken = prefs.getString("last_fcm_token", null)
    if (!savedToken.isNullOrBlank() && isMonitoringRequested(context)) {
        startControllerService(context, false)
        requestBatteryOptimizationExemption(context)
        requestExactAlarmPermissionIfNeeded(context)
    }
}
