/*
 * STAND-IN for Firebase's RemoteMessage (Google's push service can't be had here): a push
 * message's data map, all the app reads.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
