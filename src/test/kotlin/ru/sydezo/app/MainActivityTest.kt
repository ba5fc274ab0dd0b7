package ru.sydezo.app

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun launcherOpensPortal() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://sydezo.ru/portal", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" SydezoApp/1.0 Android"))
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.swipeRefresh).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorContainer).visibility)
    }
}
