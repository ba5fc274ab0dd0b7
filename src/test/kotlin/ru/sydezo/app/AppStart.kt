/*
 * Builds a launcher intent, or a browsable VIEW intent when the link property is set, and resolves
 * it to one of the app's activities. It then starts that activity and prints the loaded URL and
 * which screen shows.
 */
package ru.sydezo.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here (./start, not part of the tests): Robolectric, its host, resolves the launcher
 * intent, or a VIEW intent for the link in -Dlink, against the manifest and launches that activity,
 * then this prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // Limiting the intent to the app's package means resolution finds one of its activities or
        // nothing.
        intent.setPackage(BuildConfig.APPLICATION_ID)
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
        if (target == null) {
            println("No activity of the app takes $intent")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(target.activityInfo.name) as Class<AppCompatActivity>
        // setup() takes the activity through create, start, resume and visible, so the first page
        // load has happened before the URL is read.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Only the error container is checked; any other state is reported as the portal.
        val error = activity.findViewById<View>(R.id.errorContainer).visibility == View.VISIBLE
        println(if (error) "Shown: the error screen" else "Shown: the portal")
    }
}
