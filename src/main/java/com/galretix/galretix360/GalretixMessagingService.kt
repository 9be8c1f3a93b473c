/*
 * Receives Firebase Cloud Messaging pushes and forwards each known command to ForegroundService as
 * a foreground-service start. onMessageReceived maps the "action" value to a service action and
 * copies the other data keys as extras, parsing the numeric ones to Long or Double. For photo
 * commands without an address it fills in the remembered camera. onNewToken hands each new push
 * token to the service under ACTION_REGISTER_TOKEN.
 */
package com.galretix.galretix360

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Turns the platform's push messages into ForegroundService commands. The data key "action" names
 * the command; the other keys are the service's EXTRA_* names.
 */
class GalretixMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // An unknown or missing action is logged and dropped, and no service is started for it.
        val action = when (data["action"]) {
            "take_picture" -> ForegroundService.ACTION_TAKE_PICTURE
            "auto_walk_start" -> ForegroundService.ACTION_AUTO_WALK_START
            "auto_walk_stop" -> ForegroundService.ACTION_AUTO_WALK_STOP
            else -> {
                Log.w("GalretixPush", "Unknown push action: ${data["action"]}")
                return
            }
        }
        val intent = Intent(this, ForegroundService::class.java).setAction(action)
        for ((key, value) in data) {
            when (key) {
                "action" -> Unit
                // Push data arrives as strings. A value that does not parse is left out rather
                // than sent as text, so the service sees that extra as absent.
                ForegroundService.EXTRA_INTERVAL_MS -> value.toLongOrNull()?.let { intent.putExtra(key, it) }
                ForegroundService.EXTRA_STEP_LENGTH_M,
                ForegroundService.EXTRA_YAW_OFFSET_DEG,
                ForegroundService.EXTRA_START_X,
                ForegroundService.EXTRA_START_Y,
                ForegroundService.EXTRA_START_Z -> value.toDoubleOrNull()?.let { intent.putExtra(key, it) }
                else -> intent.putExtra(key, value)
            }
        }
        // A photo command without an address goes to the remembered camera.
        if (action == ForegroundService.ACTION_TAKE_PICTURE && data[ForegroundService.EXTRA_CAMERA_IP].isNullOrBlank()) {
            // This is null when no camera was remembered, and the extra is then put as null.
            val rememberedIp = getSharedPreferences("CameraPrefs", MODE_PRIVATE).getString("camera_ip", null)
            intent.putExtra(ForegroundService.EXTRA_CAMERA_IP, rememberedIp)
        }
        ContextCompat.startForegroundService(this, intent)
    }

    override fun onNewToken(token: String) {
        val intent = Intent(this, ForegroundService::class.java)
            .setAction(ForegroundService.ACTION_REGISTER_TOKEN)
            .putExtra(ForegroundService.EXTRA_FCM_TOKEN, token)
        ContextCompat.startForegroundService(this, intent)
    }
}
