package com.galretix.galretix360

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyScanProgress(
    onUpdate: (String) -> Unit,
    target: MainActivity.ScanTarget
) {
    // onUpdate always runs on the main dispatcher, whatever thread calls this.
    withContext(Dispatchers.Main) {
        onUpdate(target.ip)
    }
}
