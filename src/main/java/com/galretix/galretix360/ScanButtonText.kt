/*
 * Label composables for the scan and stop buttons; the scan label reads SCANNING while scanning is
 * true, otherwise SCAN_AGAIN.
 */
package com.galretix.galretix360

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ScanButtonText(activity: MainActivity, scanning: MutableState<Boolean>) {
    Text(activity.tr(if (scanning.value) TextKey.SCANNING else TextKey.SCAN_AGAIN))
}

@Composable
internal fun StopButtonText(activity: MainActivity) {
    Text(activity.tr(TextKey.STOP))
}
