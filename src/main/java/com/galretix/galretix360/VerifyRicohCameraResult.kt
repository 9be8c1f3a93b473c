/*
 * Passes non-null camera info as success, otherwise fails with a fixed message.
 */
package com.galretix.galretix360

internal fun MainActivity.verifyRicohCameraResult(cameraInfo: String?, onResult: (Boolean, String) -> Unit) {
    if (cameraInfo != null) {
        onResult(true, cameraInfo)
    } else {
        onResult(false, "Nerasta")
    }
}
