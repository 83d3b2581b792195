/*
 * Turns on onboarding mode, so every topic is enabled, checked and subscribed on creation.
 */
package de.bribevo.live

class NotificationWelcomeFragment: NotificationPreferenceFragment() {
    override val isOnboarding: Boolean = true;
}
