/*
 * Renders the camera search panel from state holders owned by the caller: a title, the translated
 * status, the remembered camera if any, scan and stop controls, a card per found device and the
 * latest checked addresses. Every value shown is read from a MutableState, so changes made to
 * these holders elsewhere recompose the panel. The click handlers receive the same holders, so
 * this UI and the scan logic share scanning, stopScanning, foundDevices and scannedIPs.
 */
package com.galretix.galretix360

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun CameraFinderColumnContent(
    activity: MainActivity,
    statusKey: MutableState<String>,
    rememberedCamera: MutableState<Pair<String, String>?>,
    scannedIPs: MutableState<List<String>>,
    foundDevices: MutableState<List<Pair<String, String>>>,
    stopScanning: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    prefs: SharedPreferences,
    context: Context
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = activity.tr(TextKey.CAMERA_SEARCH_TITLE),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
        // The stored status string goes through activity.safeTextKey to become a TextKey before
        // translation, so the holder keeps a plain string.
        Text(
            text = activity.tr(activity.safeTextKey(statusKey.value)),
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // Copied into a local because a MutableState's value cannot be smart cast; the null check
        // below then allows direct use of cam.first and cam.second.
        val cam = rememberedCamera.value
        if (cam != null) {
            // The pair is handed to tr as second, then first, so the REMEMBERED_CAMERA format
            // receives them in that order.
            Text(
                text = activity.tr(TextKey.REMEMBERED_CAMERA, cam.second, cam.first),
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Keyed on the holder objects, not their values, so the same handler survives
            // recompositions while the caller keeps passing the same holders.
            val onScan = remember(scannedIPs, foundDevices, stopScanning, scanning) {
                ScanClickAction(scannedIPs, foundDevices, stopScanning, scanning)
            }
            // Disabled while scanning.value is true, which keeps a second scan from starting on
            // top of a running one.
            Button(
                onClick = onScan,
                enabled = !scanning.value
            ) {
                ScanButtonText(activity, scanning)
            }
            // The stop button exists only during a scan; when scanning turns false, it leaves the
            // composition along with its remembered handler.
            if (scanning.value) {
                Spacer(modifier = Modifier.width(8.dp))
                val onStop = remember(stopScanning, scanning) {
                    StopClickAction(stopScanning, scanning)
                }
                OutlinedButton(
                    onClick = onStop
                ) {
                    StopButtonText(activity)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = activity.tr(TextKey.FOUND_DEVICES),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )

        if (foundDevices.value.isEmpty()) {
            Text(
                text = activity.tr(TextKey.NO_CAMERAS_FOUND),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Each pair is destructured with the first element as the IP and the second as the
            // camera info; CameraEntry also gets rememberedCamera, the same holder read for the
            // header line above.
            for ((ip, cameraInfo) in foundDevices.value) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    CameraEntry(cameraInfo, activity, ip, prefs, context, rememberedCamera)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = activity.tr(TextKey.CHECKED_IPS),
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )

        // Only the ten most recently checked addresses are listed
        for (ip in scannedIPs.value.takeLast(10)) {
            // With 25 checked addresses, takeLast(10) shows entries 16 to 25 in their original
            // order; with fewer than ten, all are shown.
            Text(
                text = activity.tr(TextKey.IP_ADDRESS, ip),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
