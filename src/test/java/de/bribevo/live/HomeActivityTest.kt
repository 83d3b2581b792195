package de.bribevo.live

import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.GzConfiguration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private fun shownTab(activity: HomeActivity) =
            activity.supportFragmentManager.fragments.single { it.userVisibleHint }.view!!

    @Test
    fun startShowsTheLocationTabsAndLoadsTheShownOne() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Alle Orte", "Goslar", "Bad Harzburg", "Oberharz", "Langelsheim", "Lutter",
                "Liebenburg", "Seesen", "Schladen-Werla", "Region"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val tab = shownTab(activity)
        val webview = tab.findViewById<WebView>(R.id.location_webview)
        assertEquals(GzConfiguration.BASE_URL + "?mobile=mobile&utm_source=GZ%20Live%20App" +
                "&utm_medium=GZ%20Live%20Home&utm_campaign=GZ-App-Traffic&ort=",
                shadowOf(webview).lastLoadedUrl)
        val swipeRefresh = tab.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        assertTrue(swipeRefresh.isRefreshing)
        shadowOf(webview).webChromeClient.onProgressChanged(webview, 100)
        assertFalse(swipeRefresh.isRefreshing)
    }
}
