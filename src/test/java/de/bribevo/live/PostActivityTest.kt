package de.bribevo.live

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.SiteServer
import unnamed.GzConfiguration

@RunWith(RobolectricTestRunner::class)
class PostActivityTest {

    @Before
    fun startSite() {
        SiteServer.start()
    }

    private fun open(intent: Intent): PostActivity {
        val activity = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get()
        // pagerAdapter stays null until the site has answered, so this returns only once the pager
        // has pages.
        idleUntil { activity.pagerAdapter != null }
        return activity
    }

    private fun openPost(id: String) = open(Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("ID", id))

    private fun page(activity: PostActivity, position: Int) =
            activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position") as PostWebViewFragment?

    /** Waits for the page at [position] to load its post and returns the URL it loaded. */
    private fun pageUrl(activity: PostActivity, position: Int): String {
        var url: String? = null
        idleUntil {
            // Null until the fragment exists, has a view and its web view has loaded something;
            // setting url inside the lambda carries the value out of the poll.
            url = page(activity, position)?.view?.let { shadowOf(it.findViewById<WebView>(R.id.webview)).lastLoadedUrl }
            url != null
        }
        return url!!
    }

    /**
     * Every post page carries the mobile flag and the tracking parameters for articles.
     */
    private fun postPage(id: String) = GzConfiguration.BASE_URL + "/post/view/" + id +
            "?mobile=mobile&utm_source=GZ%20Live%20App&utm_medium=GZ%20Live%20Artikel&utm_campaign=GZ-App-Traffic"

    @Test
    fun postInTheMobileListOpensThePagerAtItsIndexWithTheListsIds() {
        val activity = openPost("108")

        assertEquals(2, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        assertEquals(postPage("107"), pageUrl(activity, 1))
        assertEquals(postPage("108"), pageUrl(activity, 2))
        assertEquals(postPage("109"), pageUrl(activity, 3))
    }

    @Test
    fun postOutsideTheListOpensMidRangeAndItsNeighboursComeByOffset() {
        // 103 is not in the mobile list, so the pager opens at position 50, a midpoint from which
        // each neighbour is reached by its offset from the opened post.
        val activity = openPost("103")
        val pager = activity.findViewById<ViewPager>(R.id.pager)

        assertEquals(50, pager.currentItem)
        assertEquals(postPage("103"), pageUrl(activity, 50))
        // the next earlier and later published posts: 104 is unpublished
        assertEquals(postPage("102"), pageUrl(activity, 49))
        assertEquals(postPage("105"), pageUrl(activity, 51))
        // Moving to 51 makes the pager build page 52, the next published post after 105.
        pager.currentItem = 51
        assertEquals(postPage("106"), pageUrl(activity, 52))
    }

    @Test
    fun shareSendsTheShownPostsHeadingAndLink() {
        val activity = openPost("108")
        // Sharing is turned on only once the shown post has loaded.
        idleUntil { activity.shareMenuItem!!.isEnabled }
        // a menu built again starts from the stored state
        activity.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shareMenuItem!!.isEnabled)

        activity.onOptionsItemSelected(activity.shareMenuItem!!)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Stadtrat tagt in Goslar", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared link is the post's address with /l/t appended.
        assertEquals(GzConfiguration.BASE_URL + "/post/view/108/l/t", send.getStringExtra(Intent.EXTRA_TEXT))

        // the page before shows post 107, which has no heading
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 1
        // Waits until page 1's post is ready and sharing is on again before sharing the new post.
        idleUntil { page(activity, 1)!!.isPostReady() && activity.shareMenuItem!!.isEnabled }
        activity.onOptionsItemSelected(activity.shareMenuItem!!)
        val other = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // A post without a heading gives no subject extra at all, not an empty one.
        assertFalse(other.hasExtra(Intent.EXTRA_SUBJECT))
        assertEquals(GzConfiguration.BASE_URL + "/post/view/107/l/t", other.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun postPageKeepsSiteLinksAndSendsOthersOut() {
        val activity = openPost("108")
        pageUrl(activity, 2)
        val webview = page(activity, 2)!!.view!!.findViewById<WebView>(R.id.webview)

        for (follow in linkHandlers(webview)) {
            assertSiteLinkStaysAndOthersGoOut(activity, follow, GzConfiguration.BASE_URL + "/post/view/109")
        }
    }

    @Test
    fun unknownPostSaysSoAndLeavesSharingOff() {
        val activity = Robolectric.buildActivity(PostActivity::class.java,
                Intent().putExtra("ID", "999")).setup().get()
        idleUntil { activity.findViewById<TextView>(R.id.snackbar_text)?.text == "Meldung konnte nicht geladen werden." }

        assertNull(activity.pagerAdapter)
        assertFalse(activity.shareMenuItem!!.isEnabled)
    }

    @Test
    fun postLinkFromOutsideOpensThatPost() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(GzConfiguration.BASE_URL + "/post/view/110"))
        val context = RuntimeEnvironment.getApplication()
        // The manifest must route post links on the site to PostActivity.
        assertEquals(PostActivity::class.java.name,
                context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        val activity = open(link)
        // 110 sits at index 4 of the mobile list, so the pager opens there.
        assertEquals(postPage("110"), pageUrl(activity, 4))
    }

    @Test
    fun swipeHintShowsOnTheFirstPostOnly() {
        fun hint(activity: PostActivity): View? = activity.findViewById<TextView>(R.id.snackbar_text)

        // The hint is read straight after setup, with no wait for the site; the second activity in
        // the same test must not show it.
        val first = Robolectric.buildActivity(PostActivity::class.java, Intent().putExtra("ID", "108")).setup().get()
        assertEquals("Sie können die nächste Meldung durch Wischen nach rechts aufrufen.",
                (hint(first) as TextView).text.toString())
        val second = Robolectric.buildActivity(PostActivity::class.java, Intent().putExtra("ID", "108")).setup().get()
        assertNull(hint(second))
    }

    @Test
    fun depthPageTransformerFadesAndSlidesOnlyTheIncomingPage() {
        val view = View(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 100, 100)
        // Position -0.5 is the page leaving to the left and must stay untouched; 0.5 is the
        // incoming page, half in view, so on this 100 px view it is faded and shifted; ±1.5 are
        // pages off screen, and both get alpha 0.25.
        val transformer = PostActivity.DepthPageTransformer()

        transformer.transformPage(view, -0.5f)
        assertEquals(1f, view.alpha)
        assertEquals(0f, view.translationX)
        transformer.transformPage(view, 0.5f)
        assertEquals(0.625f, view.alpha)
        assertEquals(-25f, view.translationX)
        transformer.transformPage(view, 1.5f)
        assertEquals(0.25f, view.alpha)
        transformer.transformPage(view, -1.5f)
        assertEquals(0.25f, view.alpha)
    }
}
