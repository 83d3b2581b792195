/*
 * Settings screen built from preference headers, shown in two panes on extra-large screens and as
 * one list otherwise. The header XML names the fragments to open, and isValidFragment admits only
 * the listed fragment classes. The privacy fragment passes its "ga-disable" toggle to
 * GzConfiguration as soon as it changes, and the companion holds a helper that keeps a
 * preference's summary in step with its value.
 */
package de.bribevo.live

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.support.v4.app.NavUtils
import android.util.Log
import android.view.MenuItem

import unnamed.GzConfiguration

/**
 * A [PreferenceActivity] that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 *
 *
 * See [
 * Android Design: Settings](http://developer.android.com/design/patterns/settings.html) for design guidelines and the [Settings
 * API Guide](http://developer.android.com/guide/topics/ui/settings.html) for more information on developing a Settings UI.
 */
class SettingsActivity : AppCompatPreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()
    }

    /**
     * Set up the [android.app.ActionBar], if the API is available.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // Home is the Up button enabled in setupActionBar; if the superclass does not handle
            // it, NavUtils moves to the parent activity declared for this one. Either way the
            // event is reported as consumed.
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this)
            }
            return true
        }
        return super.onMenuItemSelected(featureId, item)
    }

    override fun onIsMultiPane(): Boolean {
        // PreferenceActivity asks this to choose between headers beside their settings and a
        // single list.
        return isXLargeTablet(this)
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onBuildHeaders(target: MutableList<PreferenceActivity.Header>) {
        loadHeadersFromResource(R.xml.pref_headers, target)
    }

    /**
     * Only the known preference fragments may be shown by this activity.
     */
    override fun isValidFragment(fragmentName: String): Boolean {
        Log.e("gzlive","$fragmentName ${NotificationPreferenceFragment::class.java.name}");
        // PreferenceActivity checks each header fragment name here and will not open one that
        // returns false, so a new preference fragment must be added to this list.
        return PreferenceFragment::class.java.name == fragmentName
                || PrivacyPreferenceFragment::class.java.name == fragmentName
                || NotificationPreferenceFragment::class.java.name == fragmentName
    }

    /**
     * This fragment shows privacy preferences only.
     */
    class PrivacyPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_privacy)

            val pref = findPreference("ga-disable")
            // The value is cast to Boolean, so this listener must stay on a two-state preference;
            // returning true lets the preference store the new value after GzConfiguration has
            // been told.
            pref.setOnPreferenceChangeListener { preference, value ->
                GzConfiguration.setDisableGACookie(activity,value as Boolean)
                true
            }

        }
    }

    companion object {

        private val sBindPreferenceSummaryToValueListener = Preference.OnPreferenceChangeListener { preference, value ->
            val stringValue = value.toString()

            // For a ListPreference the summary shows the entry label, not the stored value: a
            // value found at index 1 makes the summary entries[1], while an unknown value gives
            // index -1 and clears the summary.
            if (preference is ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                val index = preference.findIndexOfValue(stringValue)

                // Set the summary to reflect the new value.
                preference.setSummary(if (index >= 0)
                    preference.entries[index]
                else
                    null)

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.summary = stringValue
            }
            // Returning true accepts the change, so the new value is persisted.
            true
        }

        /**
         * Helper method to determine if the device has an extra-large screen. For
         * example, 10" tablets are extra-large.
         */
        private fun isXLargeTablet(context: Context): Boolean {
            // The size bucket is masked out of screenLayout before the comparison, since infix and
            // binds tighter than >= in Kotlin; a large screen fails the test and only xlarge
            // passes.
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
        }

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.

         * @see .sBindPreferenceSummaryToValueListener
         */
        private fun bindPreferenceSummaryToValue(preference: Preference) {
            // Set the listener to watch for value changes.
            preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.context)
                            .getString(preference.key, ""))
        }
    }
}
