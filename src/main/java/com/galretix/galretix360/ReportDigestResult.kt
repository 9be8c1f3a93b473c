package com.galretix.galretix360

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Response

internal suspend fun reportDigestResult(
    activity: MainActivity,
    finalResponse: Response,
    ip: String,
    responseString: String,
    onResult: (String) -> Unit
) {
    withContext(Dispatchers.Main) {
        // Any unsuccessful code after the digest retry is shown with its status code; both
        // outcomes are logged, toasted and passed to onResult.
        val status = if (finalResponse.isSuccessful) {
            activity.tr(TextKey.MANUAL_PHOTO_SUCCESS, ip, responseString)
        } else {
            activity.tr(TextKey.CAMERA_RESPONSE_ERROR, finalResponse.code.toString(), ip, responseString)
        }
        activity.addRequestStatus(status)
        activity.showToast(status)
        onResult(status)
    }
}
