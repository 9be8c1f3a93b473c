package com.galretix.galretix360

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Response

internal suspend fun reportDigestFailure(
    activity: MainActivity,
    initialResponse: Response,
    ip: String,
    responseString: String,
    onResult: (String) -> Unit
) {
    withContext(Dispatchers.Main) {
        // The first response's code is shown because it was not a 401 and no retry was made.
        val status = activity.tr(TextKey.CAMERA_RESPONSE_ERROR, initialResponse.code.toString(), ip, responseString)
        activity.addRequestStatus(status)
        activity.showToast(status)
        onResult(status)
    }
}
