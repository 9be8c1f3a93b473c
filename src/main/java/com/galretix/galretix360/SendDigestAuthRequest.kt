package com.galretix.galretix360

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendDigestAuthRequest(
    ip: String,
    activity: MainActivity,
    onResult: (String) -> Unit
) {
    val urlString = "http://$ip/osc/commands/execute"
    val jsonPayload = """
        {
            "name": "camera.takePicture"
        }
    """.trimIndent()

    try {
        val initialRequest = Request.Builder()
            .url(urlString)
            .post(jsonPayload.toRequestBody("application/json".toMediaType()))
            .build()

        // execute blocks until the reply arrives, so this must be called off the main thread.
        val initialResponse = activity.client.newCall(initialRequest).execute()

        // Answer the digest challenge and resend the command
        if (initialResponse.code == 401) {
            val authHeader = initialResponse.header("WWW-Authenticate") ?: ""
            // The challenge is all that is needed; closing it frees the connection for the retry.
            initialResponse.close()
            // Digest auth hashes the request URI, so this path must match the one in urlString.
            val digestHeader = activity.generateDigestHeader(authHeader, "POST", "/osc/commands/execute")

            val authenticatedRequest = Request.Builder()
                .url(urlString)
                .header("Authorization", digestHeader)
                .post(jsonPayload.toRequestBody("application/json".toMediaType()))
                .build()

            val finalResponse = activity.client.newCall(authenticatedRequest).execute()
            val responseString = finalResponse.body?.string() ?: "No response body"
            reportDigestResult(activity, finalResponse, ip, responseString, onResult)
            return
        }

        val responseString = initialResponse.body?.string() ?: "No response body"
        reportDigestFailure(activity, initialResponse, ip, responseString, onResult)
    } catch (e: Exception) {
        // Any exception, including one from building the digest header, ends here, so onResult is
        // reached on every path.
        reportDigestError(activity, ip, e, onResult)
    }
}
