/*
 * Shows the notification settings, where each switch's key is also the push topic it controls. In
 * onboarding mode every switch starts enabled and checked, and its topic is subscribed at once.
 * Otherwise all switches start disabled and unchecked until onAttach's server lookup returns the
 * device's current topics, checks those and enables the switches. Toggling a switch subscribes or
 * unsubscribes its topic.
 */
package de.bribevo.live

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceFragment
import android.preference.TwoStatePreference
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.MenuItem
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import unnamed.GzConfiguration

open class NotificationPreferenceFragment : PreferenceFragment() {
    open val isOnboarding: Boolean = false;
    /**
     * Each key must name a TwoStatePreference in pref_notification, since onCreate casts the
     * lookup result.
     */
    val OPTIONS = arrayOf(
            "normal",
            "important",
            "good-morning"
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.pref_notification)
        setHasOptionsMenu(true)
        for (k in OPTIONS) {
            with(findPreference(k) as TwoStatePreference) {
                // Outside onboarding the switches stay locked and off until the server reports the
                // real subscriptions.
                isEnabled = isOnboarding
                isChecked = isOnboarding

                if (isOnboarding) {
                    Log.i("gzlive", "Subscribing to topic "+k);FirebaseMessaging.getInstance().subscribeToTopic(k)
                }
                // The new value arrives as o; returning true lets the switch keep it.
                setOnPreferenceChangeListener { preference, o ->
                    if (o as Boolean) {
                        FirebaseMessaging.getInstance().subscribeToTopic(preference.key)
                        Log.i("gzlive", "Subscribe to topic " + preference.key)
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(preference.key)
                        Log.i("gzlive", "Unsubscribe to topic " + preference.key)
                    }

                    true
                }
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Onboarding has just subscribed every topic, so there is no server state to load.
        if (isOnboarding) {
            return
        }
        val queue = GzConfiguration.getRequestQueue(context!!)
        val deviceToken = FirebaseInstanceId.getInstance().token
        val request = JsonArrayRequest(Request.Method.GET, GzConfiguration.BASE_URL +"/post/subscriptions/"+deviceToken, null,
            Response.Listener { response ->
                Log.i("gzlive", "Subscribed to topics " + response.toString())
                // An empty array gives the range 0..-1, so nothing is checked; names with no
                // matching switch are skipped.
                for (i in 0..(response.length() -1 )) {
                    findPreference(response.getString(i))?.let {
                        (it as TwoStatePreference).isChecked = true
                    }
                }
                // Enabling happens only on success, so after an error the switches stay disabled.
                OPTIONS.forEach {
                    findPreference(it).isEnabled = true
                }
            }, Response.ErrorListener {
            // view is null while the fragment has no layout, and then no message is shown.
            view?.let { Snackbar.make(it, "Benachrichtigungseinstellungen konnten nicht geladen werden.", Snackbar.LENGTH_LONG).show()}
        })
        queue.add(request)
    }

   
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            startActivity(Intent(activity, SettingsActivity::class.java))
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
