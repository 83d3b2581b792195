/*
 * Shows one published post in a WebView, found either by id or by its position relative to a
 * timestamp. The factory methods store those keys in the arguments, and onAttach reads them and
 * starts a Volley request for the post's JSON. onCreateView builds the WebView, which loads the
 * post page once postId is known: in the id case right away, in the offset case only when the JSON
 * arrives and supplies the id. Arrival of the JSON also fires postReadyCallback with a share
 * intent.
 */
package de.bribevo.live

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.design.widget.Snackbar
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

import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONArray
import org.json.JSONObject

import unnamed.GzConfiguration

class PostWebViewFragment : Fragment()  {
    private var postId: String?=null
    private var postData:JSONObject?=null
    private lateinit var webview : WebView
    private lateinit var refreshLayout : SwipeRefreshLayout
    private lateinit var progressBar : ProgressBar

    fun isPostReady():Boolean{ return postData != null }

    /**
     * Called when the post JSON has arrived, with the intent from getSharingIntent, which is
     * non-null then because postData was just set.
     */
    var postReadyCallback : ((Intent?) -> Unit)? =null

    companion object {
        fun newInstance(id:String) : PostWebViewFragment{
            val fragment = PostWebViewFragment()
            val args = Bundle()
            args.putString("id",id)
            fragment.arguments=args
            return fragment
        }

        /**
         * Offset n > 0 is the n-th post updated after baseTime, offset -n the n-th one before it;
         * see fetchPostByOffset.
         */
        fun newInstanceByOffset(offset:Int,baseTime: String) : PostWebViewFragment{
            val fragment = PostWebViewFragment()
            val args = Bundle()
            args.putInt("offset",offset)
            args.putString("baseTime",baseTime)
            fragment.arguments=args
            return fragment
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_post_web_view, container, false)
        refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        webview= view.findViewById<WebView>(R.id.webview)
        (refreshLayout as MultiSwipeRefreshLayout).setWebView(webview)
        progressBar = view.findViewById<ProgressBar>(R.id.progress);

        webview.settings.javaScriptEnabled = true
        refreshLayout.isRefreshing = true
        refreshLayout.setColorSchemeResources(R.color.colorAccent)
        refreshLayout.setOnRefreshListener { webview.loadUrl(getPage()) }


        GzConfiguration.setPrivacyCookie(activity!!,webview)
        GzConfiguration.prepareWebView(webview,activity!!)

        // Only the id route has postId here; on the offset route it stays null until the fetch
        // answers and calls openPage itself.
        if(postId != null) {
            openPage()
        }

        webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.setProgress(newProgress);
                // At 100 the bar is detached from its parent, so later loads such as a swipe
                // refresh show only the refresh spinner.
                if (newProgress == 100) {
                    val parent = progressBar.getParent() as ViewGroup?
                    parent?.removeView(progressBar)
                    refreshLayout.isRefreshing=false;
                }
                super.onProgressChanged(view, newProgress);
            }
        }

        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webview: WebView, url: String): Boolean {
                var uri = Uri.parse(url)
                // A URL whose escapes were encoded twice may parse without host or path; turning
                // "%25" back into "%" undoes one level before the parse is retried.
                if(uri.host==null || uri.path == null ){
                    uri=Uri.parse(url.replace("%25","%"))
                }
                // Returning false keeps links on the configured host inside the WebView; other
                // links go to an external app through ACTION_VIEW.
                if( uri.host != null && uri.host == GzConfiguration.BASE_HOST)
                    return false
                if( uri.isOpaque || uri.path!=null && uri.path != "NOT CACHED")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                                return true
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(webview: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if( uri.host != null && uri.host == GzConfiguration.BASE_HOST)
                    return false
                if( uri.isOpaque || uri.path!=null && uri.path != "NOT CACHED") {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    return true
                }
                return true
            }
        }

        return view
    }

    override fun onAttach(context: Context?) {
            // Arguments come from newInstance or newInstanceByOffset, and the "id" key picks the
            // fetch. The request starts here, before onCreateView has built the WebView.
            if(arguments!!.containsKey("id")) {
                postId = arguments!!.getString("id")
                fetchPostContent(context, postId as String);
            }else{
                val offset = arguments!!.getInt("offset")
                val baseTime = arguments!!.getString("baseTime")
                fetchPostByOffset(context,offset,baseTime);
            }

        super.onAttach(context)
    }

    public fun getSharingIntent(): Intent? {
        // Returns null until a fetch has stored postData. The subject is added only when the JSON
        // has a "heading"; the text is always the share URL built from postId.
        if (!isPostReady()) return null

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val url = GzConfiguration.BASE_URL + "/post/view/" + postId + "/l/t"

        if (postData != null && postData !!.has("heading")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, postData !!.getString("heading"))

        }
        intent.putExtra(Intent.EXTRA_TEXT, url)
        return intent
    }

    fun fetchPostByOffset(context: Context?,offset: Int, baseTime: String){
        if (context == null)
            return

        // Filter and sort both flip with the sign. Offset 2 asks for lastUpdate after baseTime,
        // ascending, skipping 1, giving the second later post; offset -1 asks for lastUpdate before
        // baseTime, descending, skip 0, giving the newest earlier post.
        val order=if (offset>0) "ASC" else "DESC"
        val compare=if (offset>0) ">" else "<"
        val request = JsonArrayRequest(
                Request.Method.GET, GzConfiguration.BASE_URL + "/post?where={\"lastUpdate\":{\""+compare+"\":\""+baseTime+"\"},\"published\":true}&limit=1&skip="+(Math.abs(offset) - 1)+"&sort=lastUpdate "+order, null,
                com.android.volley.Response.Listener<JSONArray> { response ->
                        if (response.length() > 0) {
                            postData = response.getJSONObject(0);
                            postId = postData!!.getString("id")
                            postReadyCallback?.invoke(getSharingIntent())
                            openPage()
                        }
                },
                com.android.volley.Response.ErrorListener { error ->
                    Log.e("gzlive", error.message?:"unknown error")
                    error.printStackTrace()
                    refreshLayout.isRefreshing = false
                    view?.let { Snackbar.make(it, "Meldung konnte nicht geladen werden.", Snackbar.LENGTH_LONG).show() }
                })
        GzConfiguration.getRequestQueue(context).add(request)
    }

    fun getPage(): String{
        return GzConfiguration.BASE_URL + "/post/view/" + postId + "?mobile=mobile&utm_source=GZ%20Live%20App&utm_medium=GZ%20Live%20Artikel&utm_campaign=GZ-App-Traffic"
    }

    fun openPage(){
        webview.loadUrl(getPage())
    }

    fun fetchPostContent(context: Context?,id: String){
        if (context == null)
            return
        val request = JsonObjectRequest(
                Request.Method.GET, GzConfiguration.BASE_URL + "/post/" + id, null,
                com.android.volley.Response.Listener<JSONObject> { response ->
                        postData = response;
                        // This route does not call openPage, since the page was already loaded
                        // from onCreateView with the known id.
                        postReadyCallback?.invoke(getSharingIntent())
                },
                com.android.volley.Response.ErrorListener { error ->
                    Log.e("gzlive", error.message?:"unknown error")
                    error.printStackTrace()
                })
        GzConfiguration.getRequestQueue(context).add(request)
    }

}
