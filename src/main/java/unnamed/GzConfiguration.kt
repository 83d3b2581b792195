package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.net.URI

object GzConfiguration {
    /**
     * The news site. A setting (system property "gz.base_url"); by default the site stand-in on
     * this machine.
     */
    val BASE_URL: String = System.getProperty("gz.base_url", "http://localhost:8765")
    val BASE_HOST: String = URI(BASE_URL).host
    private var requestQueue: RequestQueue? = null

    /**
     * The app's one Volley queue, made on first use, so its dispatcher threads start only once.
     */
    fun getRequestQueue(context: Context): RequestQueue {
        return requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
    }

    /**
     * The app's default settings, the same ones the preference screens write.
     */
    fun loadSettings(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Tells the site through its "ga-disable" cookie whether analytics is turned off.
     */
    fun setDisableGACookie(context: Context, disable: Boolean) {
        CookieManager.getInstance().setCookie(BASE_URL, "ga-disable=$disable")
    }

    fun setPrivacyCookie(context: Context, webview: WebView) {
        setDisableGACookie(context, loadSettings(context).getBoolean("ga-disable", false))
    }

    fun prepareWebView(webview: WebView, context: Context) {
        webview.settings.domStorageEnabled = true
    }
}
