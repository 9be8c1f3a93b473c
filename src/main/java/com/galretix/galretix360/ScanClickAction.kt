package com.galretix.galretix360

import androidx.compose.runtime.MutableState

/**
 * Starts a new scan: clears the last results and sets scanning, which MainActivity's scan effect
 * watches to run the probes.
 */
internal class ScanClickAction(
    private val scannedIPs: MutableState<List<String>>,
    private val foundDevices: MutableState<List<Pair<String, String>>>,
    private val stopScanning: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scannedIPs.value = emptyList()
        foundDevices.value = emptyList()
        stopScanning.value = false
        scanning.value = true
    }
}
