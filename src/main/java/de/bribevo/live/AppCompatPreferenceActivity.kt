/*
 * Gives the framework PreferenceActivity an AppCompat action bar by handing its lifecycle
 * callbacks and layout setting to an AppCompatDelegate, which supplies supportActionBar. The
 * delegate has to install its view factory and run onCreate before super.onCreate, so that views
 * inflated afterwards come out as AppCompat widgets; each later callback reaches it after the
 * framework's own.
 */
package de.bribevo.live

import android.os.Bundle
import android.preference.PreferenceActivity
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatDelegate

/**
 * A [PreferenceActivity] that gets an AppCompat action bar through [AppCompatDelegate].
 */
abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    /**
     * Made on first access, which onCreate triggers, with no callback passed.
     */
    private val delegate: AppCompatDelegate by lazy { AppCompatDelegate.create(this, null) }

    val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    /**
     * The layout goes only through the delegate, so the framework's own setContentView is never
     * called for it.
     */
    override fun setContentView(layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }
}
