/*
 * Draws one row of the camera search results: the found camera's description, its address and two
 * actions. Remember runs the activity's probe on the lifecycle scope, and the probe moves itself
 * to IO. The answer goes to verifyRicohCameraResult, and only on success are camera_ip and
 * camera_name written to the shared prefs and to rememberedCamera, so the screen updates at once.
 * The photo button sends a digest-authenticated request on an IO coroutine.
 */
package com.galretix.galretix360

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One found camera: REMEMBER checks it again and stores it, TAKE_PHOTO takes a photo at once.
 */
@Composable
internal fun CameraEntry(
    cameraInfo: String,
    activity: MainActivity,
    ip: String,
    prefs: SharedPreferences,
    context: Context,
    rememberedCamera: MutableState<Pair<String, String>?>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Text(
            text = cameraInfo,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        Text(text = activity.tr(TextKey.IP_ADDRESS, ip), style = MaterialTheme.typography.bodySmall)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(onClick = {
                activity.lifecycleScope.launch {
                    // The address is probed again at the moment of the tap. The probe gives null
                    // for no answer, a device that is not the camera, or any error, and the
                    // verifier decides from that.
                    val info = activity.probeRicohCamera(ip)
                    activity.verifyRicohCameraResult(info) { ok, text ->
                        if (ok) {
                            // These are the keys the push service reads, so camera_ip becomes the
                            // default target of push photo commands that carry no address.
                            prefs.edit()
                                .putString("camera_ip", ip)
                                .putString("camera_name", text)
                                .apply()
                            // Setting the shared state makes the screen's remembered-camera line
                            // change without reading prefs again.
                            rememberedCamera.value = Pair(ip, text)
                            activity.showToast(activity.tr(TextKey.CAMERA_REMEMBERED_TOAST, text, ip))
                        } else {
                            activity.showToast(text)
                        }
                    }
                }
            }) {
                Text(activity.tr(TextKey.REMEMBER))
            }
            Button(onClick = {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    // This runs on an IO coroutine tied to the activity's lifecycle. The empty
                    // callback means nothing here acts on the outcome of the photo request.
                    sendDigestAuthRequest(ip, activity) { }
                }
            }) {
                Text(activity.tr(TextKey.TAKE_PHOTO))
            }
        }
    }
}
