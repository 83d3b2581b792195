/*
 * Shows one place's news page in a WebView inside a swipe-to-refresh layout, with a progress bar
 * during loads. The place name arrives as a fragment argument, and getUrl turns it into the start
 * address. The chrome client stamps the time when each load finishes, and userVisits compares that
 * stamp with a ten-minute limit before calling refresh. The web view client passes post links up
 * through OnFragmentInteractionListener and sends links to other hosts to outside apps.
 */
package de.bribevo.live

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import unnamed.GzConfiguration

class LocationViewFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so post links tapped while the fragment is detached
     * are dropped.
     */
    private var mListener: OnFragmentInteractionListener? = null

    private var mProgressBar: ProgressBar? = null
    private var location : String? = null
    private var mSwipeRefresh: SwipeRefreshLayout? = null
    private var mWebview: WebView? = null
    private var lastRefreshTime = 0L
    private val MAX_CONTENT_AGE_MILLIS = 10 * 60 * 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            location = arguments!!.getString(ARG_LOCATION)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_location_view, container, false)
        val webview = view.findViewById<WebView>(R.id.location_webview)
        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (swipeRefresh as MultiSwipeRefreshLayout).setWebView(webview)
        mWebview = webview
        mSwipeRefresh = swipeRefresh
        mProgressBar = view.findViewById(R.id.progress)

        val url = getUrl()
        Log.i("gzlive", "start load $url")
        swipeRefresh.isRefreshing = true
        webview.loadUrl(url)
        // A pull loads the start address again, while refresh() reloads whatever page is shown
        // now, which may be a same-host page reached by following a link.
        swipeRefresh.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener{
            webview.loadUrl(getUrl())
        })
        swipeRefresh.setColorSchemeResources(R.color.colorAccent)

        GzConfiguration.setPrivacyCookie(activity!!, webview)
        GzConfiguration.prepareWebView(webview, activity!!)
        webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                val progressbar = mProgressBar
                progressbar?.progress = newProgress
                // Only a finished load hides the bar, stops the spinner and resets the age stamp;
                // refresh() shows both again.
                if (newProgress == 100) {
                    progressbar?.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    // Time since boot, not wall time, so the age check in userVisits ignores clock
                    // changes and still counts while the device sleeps.
                    lastRefreshTime = SystemClock.elapsedRealtime()
                }
                super.onProgressChanged(view, newProgress)
            }
        }
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webview: WebView, url: String): Boolean {
                // When the first parse gives no host or path, one level of escaping is undone by
                // turning each %25 into % and the link is parsed again.
                var parsed = Uri.parse(url)
                if (parsed.host == null || parsed.path == null) {
                    parsed = Uri.parse(url.replace("%25", "%"))
                }
                if (parsed.path != null && parsed.path!!.startsWith("/post/view/")) {
                    // For the path /post/view/123 the split gives "", "post", "view", "123", so
                    // index 3 holds the id 123; a path of exactly /post/view/ gives an empty id.
                    val segments = parsed.path!!.split("/")
                    val id = segments[3]
                    this@LocationViewFragment.onOpenPost(id)
                    return true
                }
                // Returning false lets the web view load pages of BASE_HOST itself.
                if (parsed.host != null && parsed.host == GzConfiguration.BASE_HOST) {
                    return false
                }
                // Any other link opens in an external app, and the web view never loads it itself;
                // opaque links such as mailto: and tel: have no path.
                if (parsed.isOpaque || parsed.path != null && parsed.path != "NOT CACHED") {
                    startActivity(Intent(Intent.ACTION_VIEW, parsed))
                }
                return true
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(webview: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                if (url.path != null && url.path!!.startsWith("/post/view/")) {
                    val segments = url.path!!.split("/")
                    val id = segments[3]
                    this@LocationViewFragment.onOpenPost(id)
                    return true
                }
                if (url.host != null && url.host == GzConfiguration.BASE_HOST) {
                    return false
                }
                if (url.isOpaque || url.path != null && url.path != "NOT CACHED") {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                }
                return true
            }
        }
        webview.settings.javaScriptEnabled = true
        return view
    }

    /**
     * Reloads only when the last finished load is more than 600000 ms old; for example, a load
     * that finished at 1000000 ms is reloaded by a visit from 1600001 ms on.
     */
    fun userVisits() {
        // lastRefreshTime starts at 0, so the first visit refreshes once the time since boot
        // exceeds ten minutes.
        if (SystemClock.elapsedRealtime() - lastRefreshTime > MAX_CONTENT_AGE_MILLIS) {
            refresh()
        }
    }

    fun refresh() {
        // Before onCreateView has run, the views are null, so a visit to a page whose view does
        // not exist yet does nothing.
        if (mSwipeRefresh == null || mWebview == null) {
            return
        }
        mSwipeRefresh?.isRefreshing = true
        mProgressBar?.visibility = View.VISIBLE
        mWebview?.reload()
    }

    fun getUrl(): String {
        // The location is added unescaped after ort=, so "Bad Harzburg" gives ort=Bad Harzburg,
        // and "Alle Orte" sends an empty ort value.
        return "" + GzConfiguration.BASE_URL + "?mobile=mobile&utm_source=GZ%20Live%20App&utm_medium=GZ%20Live%20Home&utm_campaign=GZ-App-Traffic&ort=" + if (location != "Alle Orte") location else ""
    }

    fun onOpenPost(id: String) {
        if (mListener != null) {
            mListener!!.onFragmentOpenPost(id)
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException; HomeActivity implements it.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentOpenPost(id: String)
    }

    companion object {
        // the fragment initialization parameters
        private val ARG_LOCATION = "location"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.

         * @param location Parameter 1.
         * @return A new instance of fragment LocationViewFragment.
         */
        fun newInstance(location: String): LocationViewFragment {
            // Keeping the place in the arguments bundle, not in a constructor parameter, lets
            // onCreate read it back when the system recreates the fragment.
            val fragment = LocationViewFragment()
            val args = Bundle()
            args.putString(ARG_LOCATION, location)
            fragment.arguments = args
            return fragment
        }
    }

}
