package com.galretix.galretix360

import androidx.compose.runtime.MutableState

/**
 * Asks a running scan to stop. The scan clears scanning itself once its probes have ended, and
 * then reports STATUS_STOPPED.
 */
internal class StopClickAction(
    private val stopScanning: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (scanning.value) stopScanning.value = true
    }
}
