package de.bribevo.live

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.SiteServer

/**
 * The start (README): brings up the site stand-in and starts the app as the launcher does, or as
 * the system does for a link given as -Dlink=<url>, and prints what the screen shows. The test
 * command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        SiteServer.start()
        val context = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")
        val intent = if (link == null) context.packageManager.getLaunchIntentForPackage(context.packageName)!!
                else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val name = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        println("Opened: $name")
        when (activity) {
            is HomeActivity -> showHome(activity)
            is PostActivity -> showPost(activity)
        }
        println("Started next: " + shadowOf(activity).nextStartedActivity?.component?.className)
    }

    private fun showHome(activity: HomeActivity) {
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text!! })
        val tab = activity.supportFragmentManager.fragments.single { it.userVisibleHint }.view!!
        println("Shown tab loads: " + shadowOf(tab.findViewById<WebView>(R.id.location_webview)).lastLoadedUrl)
    }

    private fun showPost(activity: PostActivity) {
        // a second for the site's answers and the pages they open
        repeat(100) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Hint: " + activity.findViewById<TextView>(R.id.snackbar_text)?.text)
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        val pages = if (pager.adapter == null) IntRange.EMPTY else pager.currentItem - 1..pager.currentItem + 1
        println("Page ${pager.currentItem} of ${pager.adapter?.count ?: "no pager: the site sent no post"}")
        for (position in pages) {
            val page = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position")
            val url = page?.view?.let { shadowOf(it.findViewById<WebView>(R.id.webview)).lastLoadedUrl }
            println("Page $position loads: $url")
        }
        val share = activity.mSharingIntent
        println("Share: " + if (activity.shareMenuItem!!.isEnabled) share!!.getStringExtra(Intent.EXTRA_SUBJECT) +
                " | " + share.getStringExtra(Intent.EXTRA_TEXT) else "off")
    }
}
