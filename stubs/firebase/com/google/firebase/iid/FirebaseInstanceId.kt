/*
 * Stand-in for the push-messaging client's FirebaseInstanceId (Firebase), with only the members
 * the app calls. The push service cannot be reached here: the device's token is made once, here.
 */
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    val token: String? = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId {
            return instance
        }
    }
}
