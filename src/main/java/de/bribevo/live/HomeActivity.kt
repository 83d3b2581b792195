/*
 * Hosts a tabbed home screen: a view pager holds one LocationViewFragment per place name, and the
 * tabs take their titles from the same list. The pager adapter tracks which fragment is shown and
 * asks it to refresh when the page is selected. onResume makes the same request when the user
 * comes back to this screen. Post links tapped inside a fragment reach onFragmentOpenPost, which
 * opens PostActivity, and a stored version number decides whether the welcome screen appears
 * first.
 */
package de.bribevo.live

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.transition.Slide
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.support.v4.view.ViewPager

import unnamed.GzConfiguration

class HomeActivity : AppCompatActivity(), LocationViewFragment.OnFragmentInteractionListener {

    /**
     * Builds a new fragment for each position from LOCATIONS, and the same array supplies the tab
     * titles and the page count, so adding a name adds a tab.
     */
    private class LocationViewFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Each name becomes the fragment's location argument; "Alle Orte" must keep this exact
         * spelling, because LocationViewFragment.getUrl compares against it to send an empty place
         * filter.
         */
        val LOCATIONS = arrayOf(
                "Alle Orte",
                "Goslar",
                "Bad Harzburg",
                "Oberharz",
                "Langelsheim",
                "Lutter",
                "Liebenburg",
                "Seesen",
                "Schladen-Werla",
                "Region")

        /**
         * Null until the pager first reports a primary page, so onResume has to tolerate null
         * through currentFragment.
         */
        var mCurrentFragment: LocationViewFragment? = null

        val currentFragment: LocationViewFragment?
            get() = mCurrentFragment

        override fun getItem(position: Int): Fragment {
            return LocationViewFragment.newInstance(LOCATIONS[position])
        }

        override fun getCount(): Int {
            return LOCATIONS.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return LOCATIONS[position]
        }

        /**
         * The pager calls this for the page it shows, and the cast holds because getItem only
         * returns LocationViewFragment. userVisits reloads only content older than ten minutes, so
         * repeated calls do not reload each time.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, fragment: Any) {
            super.setPrimaryItem(container, position, fragment)
            mCurrentFragment = fragment as LocationViewFragment
            mCurrentFragment?.userVisits()
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar!!
        actionbar.setDisplayShowTitleEnabled(false)

        val viewPager = findViewById<ViewPager>(R.id.pager)
        // keep 1 view to the left and to the right
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = LocationViewFragmentPagerAdapter(supportFragmentManager)

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.pager))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val slide = Slide()
            slide.setDuration(250)
            window.exitTransition = slide
        }

        checkFirstRun()
    }

    /**
     * Covers returning from PostActivity, settings or an outside app, where no page switch
     * happens: the visible page reloads if its content has gone stale.
     */
    override fun onResume() {
        super.onResume()
        val viewPager = findViewById<ViewPager>(R.id.pager)
        val adapter = viewPager.adapter as LocationViewFragmentPagerAdapter
        adapter.currentFragment?.userVisits()
    }

    /**
     * See [LocationViewFragment.OnFragmentInteractionListener]
     */
    override fun onFragmentOpenPost(id: String) {
        val intent = Intent(this, PostActivity::class.java)
        intent.putExtra("ID", id)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item starts its target and returns true; any other id falls through to the
        // superclass.
        val id = item.itemId


        if (id == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }

        // The imprint and contact pages are paths under BASE_URL, opened by whatever app handles
        // ACTION_VIEW rather than by this app's web views.
        if (id == R.id.action_imprint) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(GzConfiguration.BASE_URL + "/impressum")))
            return true
        }

        if (id == R.id.bribevo) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://bribevo.de")))
            return true
        }

        if (id == R.id.contact) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(GzConfiguration.BASE_URL + "/post-an-gz")))
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A missing key reads as -1, so a first install shows WelcomeActivity, and a stored 201 shows
     * it as well. 215 is written every time, so on the next start it reads 215 and the welcome
     * screen is skipped.
     */
    private fun checkFirstRun() {
        val preferences = GzConfiguration.loadSettings(this)

        val releasedWithVersion = 201
        val thisVersion: Int = 215
        val lastVersion = preferences.getInt("last_version_code", -1)

        // validate version
        if (lastVersion == -1 || lastVersion == releasedWithVersion) {
            this.startActivity(Intent(this, WelcomeActivity::class.java))
        }
        preferences.edit().putInt("last_version_code", thisVersion).apply()
    }

}
