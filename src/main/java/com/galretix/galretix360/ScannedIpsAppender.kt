package com.galretix.galretix360

import androidx.compose.runtime.MutableState

// Keeps only the 30 most recently scanned addresses.
internal fun scannedIpsAppender(
    scannedIPs: MutableState<List<String>>
): (String) -> Unit {
    // Example: with 30 entries, adding one drops the oldest.
    return { ip ->
        scannedIPs.value = (scannedIPs.value + ip).takeLast(30)
    }
}
