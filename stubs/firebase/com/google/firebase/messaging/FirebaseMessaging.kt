/*
 * Stand-in for the push-messaging client's FirebaseMessaging (Firebase), with only the members the
 * app calls. The push service cannot be reached here, so each subscribe and unsubscribe goes, off
 * the main thread, to the topic records that the site stand-in keeps (stubs/site):
 * PUT or DELETE <BASE_URL>/topics/<token>/<topic>.
 */
package com.google.firebase.messaging

import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import unnamed.GzConfiguration

class FirebaseMessaging private constructor() {
    private val sender = Executors.newSingleThreadExecutor()

    fun subscribeToTopic(topic: String) {
        send("PUT", topic)
    }

    fun unsubscribeFromTopic(topic: String) {
        send("DELETE", topic)
    }

    private fun send(method: String, topic: String) {
        val url = URL(GzConfiguration.BASE_URL + "/topics/" + FirebaseInstanceId.getInstance().token + "/" + topic)
        sender.execute {
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.responseCode
            } catch (e: IOException) {
                Log.e("FirebaseMessaging", "$method $url failed", e)
            } finally {
                connection.disconnect()
            }
        }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            return instance
        }
    }
}
