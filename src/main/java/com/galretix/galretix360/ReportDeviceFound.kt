package com.galretix.galretix360

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportDeviceFound(
    onDeviceFound: (String, String) -> Unit,
    target: MainActivity.ScanTarget,
    cameraInfo: String
) {
    // onDeviceFound always runs on the main dispatcher, whatever thread probed.
    withContext(Dispatchers.Main) {
        onDeviceFound(target.ip, cameraInfo)
    }
}
