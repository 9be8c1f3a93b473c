package com.galretix.galretix360

import androidx.compose.runtime.MutableState

internal fun scanStopCheck(
    stopScanning: MutableState<Boolean>
): () -> Boolean {
    // Reads the state on every call, so a later stop is seen.
    return { stopScanning.value }
}
