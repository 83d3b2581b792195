/*
 * Shows a swipeable pager of posts around one post, whose id comes from the third path segment of
 * a view link or from the "ID" extra. fetchPostContent asks the server for that post's
 * surroundings, and on success buildViewPagerForBase creates a PostPagerAdapter opened at the
 * post's index. Each time the pager sets its primary page, the adapter passes that fragment's
 * sharing intent to setSharingIntent, which enables or disables the share menu item. shareEnabled
 * keeps that state for a menu created after the intent arrives.
 */
package de.bribevo.live

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.transition.Slide
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import unnamed.GzConfiguration

class PostActivity : AppCompatActivity() {
    /**
     * Stays null until the post data loads, so the share action does nothing before then.
     */
    var pagerAdapter: PostPagerAdapter? = null;
    var shareMenuItem: MenuItem? = null;
    var mSharingIntent: Intent? = null;
    var shareEnabled = false;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val t = Slide()
            // The slide lasts 2500 ms and is set only where the transition API exists, Lollipop
            // and later.
            t.duration = 2500
            window.enterTransition = t
        }
        if (intent.action == Intent.ACTION_VIEW) {
           
            val uri = intent.data
            // For a path with segments a/b/c the id is c; a path with fewer than three segments
            // throws.
            val id = uri.pathSegments[2]
            fetchPostContent(this, id)
        } else {
            val id = intent.getStringExtra("ID")
            fetchPostContent(this, id)
        }
        checkFirstTime()
    }

    private fun checkFirstTime() {
        val settings = GzConfiguration.loadSettings(this)
        // The swipe hint is shown once; the flag is saved right after showing it.
        if (!settings.getBoolean("has_once_opened_post", false)) {
            Snackbar.make(findViewById(R.id.post_view_container), "Sie können die nächste Meldung durch Wischen nach rechts aufrufen.", Snackbar.LENGTH_LONG).show()
            settings.edit().putBoolean("has_once_opened_post", true).apply()
        }
    }

    fun fetchPostContent(context: Context, id: String) {
        val queue = GzConfiguration.getRequestQueue(context)
        val request = JsonObjectRequest(Request.Method.GET, GzConfiguration.BASE_URL + "/post/mobilelist/" + id, null,
            Response.Listener { res ->
                var baseTime: String = ""
                // Stays -1 when a returned list does not contain the requested id.
                var baseIndex: Int = -1
                var postList: JSONArray? = null
                // With a "list" the post keeps its own index in it; without one it is placed
                // mid-pager at 100 / 2 = 50, leaving 50 pages before it and 49 after.
                if (res.has("list")) {
                    val list = res.getJSONArray("list")
                    postList = list
                    val len = list.length()
                    for (i in 0 until len) {
                        val obj = list.getJSONObject(i)
                        if (obj.getString("id") == id) {
                            baseTime = obj.getString("lastUpdate")
                            baseIndex = i
                            break
                        }
                    }
                } else {
                    baseIndex = PostPagerAdapter.MAX_POSTS_SCROLL / 2
                    baseTime = res.getJSONObject("post").getString("lastUpdate")
                }
                buildViewPagerForBase(id, baseTime, baseIndex, postList)
            },
            Response.ErrorListener {
                Snackbar.make(findViewById(R.id.post_view_container), "Meldung konnte nicht geladen werden.", Snackbar.LENGTH_LONG).show()
            })
        // On an error the pager is not built and the message above says so.
        queue.add(request)
        
    }

    fun buildViewPagerForBase(postId: String, postBaseTime: String, startIndex: Int, list: JSONArray?) {
      
        pagerAdapter = PostPagerAdapter(supportFragmentManager, startIndex, postId, postBaseTime, list)
        // postActivity is lateinit and read in setPrimaryItem, so it must be set before the
        // adapter is attached to the pager.
        pagerAdapter?.postActivity = this
        val pager = findViewById(R.id.pager) as ViewPager
        // Keeps one page on each side of the current one alive.
        pager.offscreenPageLimit = 1
        pager.adapter = pagerAdapter
        pager.currentItem = startIndex
        pager.setBackgroundColor(Color.BLACK)
        pager.setPageTransformer(true, DepthPageTransformer())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_post, menu)
        shareMenuItem = menu.findItem(R.id.menu_item_share)
        // Applies any sharing state set before the menu existed.
        shareMenuItem?.let { it.isEnabled = shareEnabled }
        return true
    }

    fun setSharingIntent(intent: Intent?) {
        mSharingIntent = intent
        shareEnabled = intent != null
        shareMenuItem?.let {
            it.isEnabled = intent != null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        } else if (id == R.id.menu_item_share) {
            // The item is enabled only while mSharingIntent is non-null, which setSharingIntent
            // keeps in step.
            pagerAdapter?.let { startActivity(Intent.createChooser(mSharingIntent, "Post teilen")) }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Always offers 100 pages. A position inside the fetched list uses that entry's id. Past the
     * list, or with no list, the base position uses baseId and any other position asks for the
     * post at the signed offset from baseTime. With baseIndex 50, position 53 gives offset 3 and
     * position 48 gives -2.
     */
    class PostPagerAdapter(m: FragmentManager, val baseIndex: Int, val baseId: String, val baseTime: String, val initialPostList: JSONArray?) : FragmentPagerAdapter(m) {
        private var mCurrentFragment: PostWebViewFragment? = null;
        lateinit var postActivity: PostActivity;
        override fun getItem(position: Int): Fragment {
            if (initialPostList != null && position < initialPostList.length()) {
                val id = initialPostList.getJSONObject(position).getString("id");
                return PostWebViewFragment.newInstance(id)
            } else {
                if (position == baseIndex) {
                    return PostWebViewFragment.newInstance(baseId)
                } else {
                    return PostWebViewFragment.newInstanceByOffset(position - baseIndex, baseTime)
                }
            }
        }

        override fun getCount(): Int {
            return MAX_POSTS_SCROLL
        }
        companion object {
            val MAX_POSTS_SCROLL = 100
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, fragment: Any) {
            super.setPrimaryItem(container, position, fragment)
            // The previous fragment loses its callback before the new one gets it, so older pages
            // cannot change the share intent.
            if (mCurrentFragment != null) {
                mCurrentFragment?.postReadyCallback = null
            }
            mCurrentFragment = fragment as PostWebViewFragment
            mCurrentFragment?.postReadyCallback = postReadyCallback@{ intent ->
                postActivity.setSharingIntent(intent)
            }
            // The intent is applied at once, and again through the callback when the fragment
            // reports it is ready.
            postActivity.setSharingIntent(mCurrentFragment?.getSharingIntent())
        }
    }
    /**
     * Position is relative to the screen: 0 is centered, -1 is one page left and 1 is one page
     * right. Pages on the left keep full opacity and stay put, while a page coming in from the
     * right fades in and moves at half speed. At position 0.5, alpha is 0.25 + 0.75 × 0.5 = 0.625
     * and translationX is -width/4.
     */
    class DepthPageTransformer : ViewPager.PageTransformer {

        private val MIN_ALPHA = 0.25f
        override fun transformPage(view: View, position: Float) {
            val pageWidth = view.width
            
            when {
                position < -1 -> view.alpha = MIN_ALPHA
                position <= 0 -> {
                    view.alpha = 1f
                    view.translationX = 0f
                }
                position <= 1 -> {
                    view.alpha = MIN_ALPHA + (1 - MIN_ALPHA) * (1 - position)
                    view.translationX = pageWidth * - position * 2 / 4
                }
                else -> view.alpha = MIN_ALPHA
            }
        }
    }
   
}
