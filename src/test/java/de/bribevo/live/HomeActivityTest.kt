/*
 * Drives HomeActivity under Robolectric: its location tabs and the URLs their web views load,
 * pull-to-refresh, reloading stale content when the screen is shown again, link handling, the
 * toolbar menu and when the welcome screen is started. Tabs are found by the tag
 * FragmentPagerAdapter gives each page. A page load is ended by hand, by reporting 100 percent
 * progress to the web view's chrome client, and that is what stops the refresh spinner. Started
 * activities are read from the shadow activity's queue, which is emptied first wherever setup may
 * already have queued one.
 */
package de.bribevo.live

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.preference.TwoStatePreference
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.SiteServer
import unnamed.GzConfiguration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * setup() runs create, start, resume and makes the activity visible in one step; each call
     * builds a fresh activity.
     */
    private fun start() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * The tag is "android:switcher:<pager id>:<position>"; the !! make the test fail if the pager
     * has not made that page or its view yet.
     */
    private fun tab(activity: HomeActivity, position: Int) =
            activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position")!!.view!!

    private fun webview(tab: View) = tab.findViewById<WebView>(R.id.location_webview)

    /**
     * The location is empty here, so tab 0 ("Alle Orte") loads this URL as it stands, and each
     * other tab appends its title, e.g. tab 1 loads startUrl + "Goslar".
     */
    private val startUrl = GzConfiguration.BASE_URL + "?mobile=mobile&utm_source=GZ%20Live%20App" +
            "&utm_medium=GZ%20Live%20Home&utm_campaign=GZ-App-Traffic&ort="

    @Test
    fun startShowsTheLocationTabsAndLoadsTheShownOne() {
        val activity = start()

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Alle Orte", "Goslar", "Bad Harzburg", "Oberharz", "Langelsheim", "Lutter",
                "Liebenburg", "Seesen", "Schladen-Werla", "Region"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val tab = tab(activity, 0)
        assertEquals(startUrl, shadowOf(webview(tab)).lastLoadedUrl)
        val swipeRefresh = tab.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The first load is still running, so the spinner shows until the chrome client reports
        // full progress.
        assertTrue(swipeRefresh.isRefreshing)
        shadowOf(webview(tab)).webChromeClient.onProgressChanged(webview(tab), 100)
        assertFalse(swipeRefresh.isRefreshing)
        // every other tab filters by its location
        assertEquals(startUrl + "Goslar", shadowOf(webview(tab(activity, 1))).lastLoadedUrl)
    }

    /**
     * Fakes a downward drag from y 10 to 1000 in 50 px steps, all with one time stamp;
     * SwipeRefreshLayout takes this as a pull past its trigger distance only while its child
     * cannot scroll up.
     */
    private fun pull(view: ViewGroup) {
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Int) = view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y.toFloat(), 0))
        touch(MotionEvent.ACTION_DOWN, 10)
        for (y in 50..1000 step 50) touch(MotionEvent.ACTION_MOVE, y)
        touch(MotionEvent.ACTION_UP, 1000)
        // Lets the spinner's move-to-refresh animation play out on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Robolectric runs view animations without drawing them, so the end of the spinner's
        // animation, which starts a refresh, is called here.
        val spinner = (0 until view.childCount).map { view.getChildAt(it) }.single { it is ImageView }
        // onAnimationEnd is not public, hence the reflective call; single() fails unless the
        // layout has exactly one ImageView child, the spinner.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun pullingAtTheTopLoadsTheStartUrlAgain() {
        val tab = tab(start(), 0)
        val webview = webview(tab)
        shadowOf(webview).webChromeClient.onProgressChanged(webview, 100)
        // A second page, so that reloading the start URL can be told apart from staying where the
        // view is.
        webview.loadUrl(GzConfiguration.BASE_URL + "/impressum")

        // Scrolled down, the web view can still scroll up, so the pull must leave the URL as it
        // is.
        webview.scrollY = 300
        pull(tab.findViewById(R.id.swipe_refresh))
        assertEquals(GzConfiguration.BASE_URL + "/impressum", shadowOf(webview).lastLoadedUrl)
        webview.scrollY = 0
        pull(tab.findViewById(R.id.swipe_refresh))
        assertEquals(startUrl, shadowOf(webview).lastLoadedUrl)
    }

    @Test
    fun contentOlderThanTenMinutesReloadsWhenShownAgain() {
        // The controller is kept so that pause and resume can be driven by hand.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val shown = webview(tab(controller.get(), 0))
        shadowOf(shown).webChromeClient.onProgressChanged(shown, 100)

        // Nine minutes and then two more: the resume at 9 minutes is under the ten-minute limit
        // and must not reload; the one at 11 minutes is over it and reloads exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9))
        controller.pause().resume()
        assertEquals(0, shadowOf(shown).reloadInvocations)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        controller.pause().resume()
        assertEquals(1, shadowOf(shown).reloadInvocations)
        // the next tab never finished loading, so it is reloaded when it is shown
        val next = webview(tab(controller.get(), 1))
        // Only selecting the page is done here, with no pause or resume, so showing the page is
        // what triggers its reload.
        controller.get().findViewById<ViewPager>(R.id.pager).currentItem = 1
        assertEquals(1, shadowOf(next).reloadInvocations)
    }

    @Test
    fun tabLinksOpenPostsKeepSiteLinksAndSendOthersOut() {
        val activity = start()
        // Setup may already have queued an activity, such as the welcome screen, so the queue is
        // emptied before any link is followed.
        shadowOf(activity).clearNextStartedActivities()

        // Both override paths must act the same: a post link is taken over (true) and opens
        // PostActivity with the post's id as the "ID" extra.
        for (follow in linkHandlers(webview(tab(activity, 0)))) {
            assertTrue(follow(GzConfiguration.BASE_URL + "/post/view/108"))
            val post = shadowOf(activity).nextStartedActivity
            assertEquals(PostActivity::class.java.name, post.component!!.className)
            assertEquals("108", post.getStringExtra("ID"))
            assertSiteLinkStaysAndOthersGoOut(activity, follow, GzConfiguration.BASE_URL + "/impressum")
        }
    }

    @Test
    fun menuOpensSettingsImprintMakerAndContact() {
        val activity = start()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        shadowOf(activity).clearNextStartedActivities()

        menu.performIdentifierAction(R.id.action_settings, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Imprint, maker and contact each leave the app as a VIEW intent on their address.
        for ((item, url) in listOf(R.id.action_imprint to GzConfiguration.BASE_URL + "/impressum",
                R.id.bribevo to "https://bribevo.de", R.id.contact to GzConfiguration.BASE_URL + "/post-an-gz")) {
            menu.performIdentifierAction(item, 0)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }

    @Test
    fun firstStartWelcomesAndSubscribesAllTopics() {
        SiteServer.start()
        subscribeOnly()
        val welcome = shadowOf(start()).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)

        // The welcome activity is built from the very intent that the home screen started.
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java, welcome).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as NotificationWelcomeFragment
        for (topic in fragment.OPTIONS) {
            val switch = fragment.findPreference(topic) as TwoStatePreference
            assertTrue(switch.isChecked && switch.isEnabled)
        }
        idleUntil { siteTopics() == fragment.OPTIONS.toSet() }
    }

    @Test
    fun welcomeShowsAgainOnlyAfterVersion201() {
        // With 201 stored as the last version code, a start still opens the welcome screen; the
        // second start then finds the version the first one wrote and starts nothing.
        GzConfiguration.loadSettings(RuntimeEnvironment.getApplication()).edit().putInt("last_version_code", 201).commit()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(start()).nextStartedActivity.component!!.className)
        // that start stored its own version
        assertNull(shadowOf(start()).nextStartedActivity)
    }
}
