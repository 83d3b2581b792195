package de.bribevo.live

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.TwoStatePreference
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import java.net.InetSocketAddress
import java.net.ProxySelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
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
class SettingsActivityTest {

    @Before
    fun startSite() {
        SiteServer.start()
    }

    /**
     * Builds the activity straight onto one fragment and skips the header list; the activity's
     * isValidFragment decides whether the name is accepted.
     */
    private fun show(fragment: Class<*>) = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.name)).setup().get()

    /**
     * single() fails if the activity shows no fragment or more than one.
     */
    private fun shownFragment(activity: SettingsActivity) = activity.fragmentManager.fragments.single() as PreferenceFragment

    private fun switch(fragment: PreferenceFragment, key: String) = fragment.findPreference(key) as TwoStatePreference

    /**
     * performClick flips the switch and stores the new value as a user's tap would.
     */
    private fun toggle(fragment: PreferenceFragment, key: String) = switch(fragment, key).performClick(fragment.preferenceScreen)

    @Test
    fun settingsListTheHeadersAndOpenOnlyTheirFragments() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val headers = activity.listAdapter
        assertEquals(listOf("Datenschutz", "Benachrichtigungen"),
                (0 until headers.count).map { (headers.getItem(it) as PreferenceActivity.Header).title })

        // From API 28 on PreferenceActivity takes Up as Back: from the headers it returns to
        // HomeActivity, from a header's screen to the headers.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)

        val notifications = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Position 1 is the "Benachrichtigungen" header.
        notifications.listView.performItemClick(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shownFragment(notifications) is NotificationPreferenceFragment)
        shadowOf(notifications).clickMenuItem(android.R.id.home)
        assertEquals(View.VISIBLE, notifications.listView.visibility)
        assertFalse(notifications.isFinishing)
        // NotificationWelcomeFragment is not among the fragments this activity accepts, so asking
        // for it throws.
        assertTrue(shownFragment(show(SettingsActivity.PrivacyPreferenceFragment::class.java)).findPreference("ga-disable") != null)
        assertThrows(IllegalArgumentException::class.java) { show(NotificationWelcomeFragment::class.java) }
    }

    @Test
    fun privacySwitchSetsTheCookieAtOnceAndNewWebViewsCarryIt() {
        val fragment = shownFragment(show(SettingsActivity.PrivacyPreferenceFragment::class.java))
        val settings = GzConfiguration.loadSettings(RuntimeEnvironment.getApplication())
        // The listener runs when the value is stored, so the cookie it reads shows whether the
        // cookie had already been set before the setting was written.
        var cookieWhenStored: String? = null
        val listener = { _: Any, _: String? -> cookieWhenStored = CookieManager.getInstance().getCookie(GzConfiguration.BASE_URL) }
        settings.registerOnSharedPreferenceChangeListener(listener)

        toggle(fragment, "ga-disable")
        assertEquals("ga-disable=true", cookieWhenStored)
        assertTrue(settings.getBoolean("ga-disable", false))
        // With all cookies cleared, only HomeActivity's setup can put the cookie back, taking its
        // value from the stored setting.
        CookieManager.getInstance().removeAllCookies(null)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals("ga-disable=true", CookieManager.getInstance().getCookie(GzConfiguration.BASE_URL))
        toggle(fragment, "ga-disable")
        assertEquals("ga-disable=false", CookieManager.getInstance().getCookie(GzConfiguration.BASE_URL))
    }

    @Test
    fun topicsScreenChecksTheSubscribedTopicsAndSwitchesChangeThem() {
        // The site starts with "important" and "weather"; "weather" has no switch here and must
        // come through both toggles untouched.
        subscribeOnly("important", "weather")
        val fragment = shownFragment(show(NotificationPreferenceFragment::class.java))
        // The switches stay disabled until the subscriptions have been read from the site.
        idleUntil { switch(fragment, "normal").isEnabled }

        assertEquals(listOf(false, true, false), listOf("normal", "important", "good-morning").map { switch(fragment, it).isChecked })
        assertTrue(listOf("normal", "important", "good-morning").all { switch(fragment, it).isEnabled })
        toggle(fragment, "normal")
        toggle(fragment, "important")
        idleUntil { siteTopics() == setOf("normal", "weather") }
    }

    @Test
    fun topicsScreenStaysOffWhenTheSiteCannotAnswer() {
        val direct = ProxySelector.getDefault()
        // nothing listens on port 9 here
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("localhost", 9)))
        try {
            val activity = show(NotificationPreferenceFragment::class.java)
            var hint: TextView? = null
            idleUntil {
                hint = activity.findViewById(R.id.snackbar_text)
                hint != null
            }
            assertEquals("Benachrichtigungseinstellungen konnten nicht geladen werden.", hint!!.text.toString())
            val fragment = shownFragment(activity)
            // On failure every switch stays both off and disabled.
            assertFalse(listOf("normal", "important", "good-morning").any { switch(fragment, it).isEnabled || switch(fragment, it).isChecked })
        } finally {
            ProxySelector.setDefault(direct)
        }
    }
}
