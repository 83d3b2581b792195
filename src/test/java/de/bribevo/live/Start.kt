package de.bribevo.live

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.SiteServer

/**
 * The start (README): brings up the site stand-in and starts the app as the launcher does, or as
 * the system does for a link given as -Dlink=<url>; -Dmenu=<title> then picks that item of the
 * home menu. It prints what each screen shows and follows the activity started next. The test
 * command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        SiteServer.start()
        val context = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")
        var next: Intent? = if (link == null) context.packageManager.getLaunchIntentForPackage(context.packageName)
                else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        var menu = System.getProperty("menu")
        while (next != null) {
            val target = context.packageManager.resolveActivity(next, 0)?.activityInfo
            if (target?.packageName != context.packageName) {
                println("== Outside the app: ${next.action} ${next.dataString ?: next.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)}")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(target.name) as Class<Activity>, next).setup().get()
            // a second for the site's answers and what they open
            repeat(100) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("== ${target.name}")
            show(activity.window.decorView)
            if (menu != null && activity is HomeActivity) {
                val items = activity.findViewById<Toolbar>(R.id.toolbar).menu
                val item = (0 until items.size()).map { items.getItem(it) }.single { it.title == menu }
                println("-- menu: $menu")
                shadowOf(activity).clearNextStartedActivities()
                items.performIdentifierAction(item.itemId, 0)
                menu = null
            }
            next = shadowOf(activity).nextStartedActivity
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> println("web view: " + shadowOf(view).lastLoadedUrl)
            is CompoundButton -> println("switch " + (if (view.isChecked) "on" else "off") + if (view.isEnabled) "" else " (disabled)")
            is TextView -> if (view.text.isNotEmpty()) println(view.text.toString() + if (view.isEnabled) "" else " (disabled)")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
