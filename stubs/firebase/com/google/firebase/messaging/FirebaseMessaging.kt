/*
 * STAND-IN for the Firebase Messaging client: Google's push service can't be had here. It holds
 * only what the app calls. The token is made on this device once (random, 64 bytes) and kept for
 * the process; the Task is the real one from Play services tasks.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {

    private val deviceToken: String by lazy {
        val bytes = ByteArray(64).also { SecureRandom().nextBytes(it) }
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
