/*
 * Extends the swipe-to-refresh layout so that an attached WebView's vertical scroll offset decides
 * whether the pull-down gesture may start.
 */
package de.bribevo.live

import android.content.Context
import android.os.Build
import android.support.v4.view.ViewCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView

class MultiSwipeRefreshLayout : SwipeRefreshLayout {

    /**
     * setWebView must run before the layout first calls canChildScrollUp, or reading this lateinit
     * field throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setWebView(w: WebView) {
        webView = w
    }

    // the refresh gesture only triggers while the web view is scrolled to the top
    override fun canChildScrollUp(): Boolean {
        Log.e("gzlive", "ABC " + webView.scrollY)
        // For example, scrollY 0 returns false and lets the pull start a refresh, while scrollY 40
        // returns true so the drag scrolls the page instead.
        return webView.scrollY > 0
    }

    private fun canViewScrollUp(view: View): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewCompat.canScrollVertically(view, -1)
        } else {
            if (view is AbsListView) {
                if (view.childCount > 0) {
                    return if (view.firstVisiblePosition > 0)
                        true
                    else
                        view.getChildAt(0).top < view.paddingTop
                }
                return false
            } else {
                return view.scrollY > 0
            }
        }
    }

}
