package com.galretix.galretix360

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportDigestError(
    activity: MainActivity,
    ip: String,
    e: Exception,
    onResult: (String) -> Unit
) {
    withContext(Dispatchers.Main) {
        // A null exception message becomes an empty string in the formatted status.
        val status = activity.tr(TextKey.DIGEST_REQUEST_ERROR, ip, e.message ?: "")
        activity.addRequestStatus(status)
        activity.showToast(status)
        onResult(status)
    }
}
