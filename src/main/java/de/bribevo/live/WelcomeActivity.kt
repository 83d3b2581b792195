package de.bribevo.live

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Shown on a first start: the onboarding variant of the notification settings subscribes to
 * every topic.
 */
class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, NotificationWelcomeFragment())
                    .commit()
        }
    }
}
