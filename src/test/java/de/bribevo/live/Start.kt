package de.bribevo.live

import android.content.Intent
import android.support.design.widget.TabLayout
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.SiteServer

/**
 * The start (README): brings up the site stand-in, starts the app as the launcher does and prints
 * what the home screen shows. The test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        SiteServer.start()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text!! })
        val tab = activity.supportFragmentManager.fragments.single { it.userVisibleHint }.view!!
        println("Shown tab loads: " + shadowOf(tab.findViewById<WebView>(R.id.location_webview)).lastLoadedUrl)
        println("Started next: " + shadowOf(activity).nextStartedActivity?.component?.className)
    }
}
