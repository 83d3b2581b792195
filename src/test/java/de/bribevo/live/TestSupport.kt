package de.bribevo.live

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URL
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import unnamed.GzConfiguration

/**
 * Runs the main looper until [done] holds, while the site stand-in answers Volley and the push
 * stand-in on their own threads.
 */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The topics the site names for this device. */
fun siteTopics(): Set<String> {
    val topics = JSONArray(URL(GzConfiguration.BASE_URL + "/post/subscriptions/" +
            FirebaseInstanceId.getInstance().token).readText())
    return (0 until topics.length()).map { topics.getString(it) }.toSet()
}

/** Leaves this device subscribed to [topics] alone, through the push stand-in. */
fun subscribeOnly(vararg topics: String) {
    siteTopics().forEach { FirebaseMessaging.getInstance().unsubscribeFromTopic(it) }
    topics.forEach { FirebaseMessaging.getInstance().subscribeToTopic(it) }
    idleUntil { siteTopics() == topics.toSet() }
}

/** The web view client's two ways to ask about a link: before API 24, and from it on. */
fun linkHandlers(webview: WebView): List<(String) -> Boolean> {
    val client = shadowOf(webview).webViewClient
    return listOf({ url -> client.shouldOverrideUrlLoading(webview, url) },
            { url -> client.shouldOverrideUrlLoading(webview, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }) })
}

/** A link on the site stays in the web view; a link elsewhere, or to mail, opens in an outside app. */
fun assertSiteLinkStaysAndOthersGoOut(activity: Activity, follow: (String) -> Boolean, siteLink: String) {
    assertFalse(follow(siteLink))
    assertNull(shadowOf(activity).nextStartedActivity)
    assertTrue(follow("https://example.org/wetter"))
    val outside = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, outside.action)
    assertEquals("https://example.org/wetter", outside.dataString)
    assertTrue(follow("mailto:redaktion@example.org"))
    assertEquals("mailto:redaktion@example.org", shadowOf(activity).nextStartedActivity.dataString)
}
