package com.galretix.galretix360

import androidx.compose.runtime.MutableState

internal fun scanFinishedHandler(
    stopScanning: MutableState<Boolean>,
    statusKey: MutableState<String>,
    scanning: MutableState<Boolean>,
    isScanningActive: MutableState<Boolean>
): (Int) -> Unit {
    // A stop request outranks the found count, so a stopped scan reports STATUS_STOPPED even with
    // results.
    return { foundCount ->
        statusKey.value =
            if (stopScanning.value) {
                "STATUS_STOPPED"
            } else if (foundCount == 0) {
                "STATUS_NOT_FOUND"
            } else {
                "STATUS_FOUND"
            }
        scanning.value = false
        isScanningActive.value = false
    }
}
