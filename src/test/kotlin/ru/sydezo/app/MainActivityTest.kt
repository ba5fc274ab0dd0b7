/*
 * Runs MainActivity under Robolectric and calls its WebView clients, back dispatcher, permission
 * results and system-service callbacks directly. Each check looks at the URL the WebView was told
 * to load and at whether the page or the error screen is visible. Each test launches its own
 * activities through the helpers here, and the shadows record loads, reloads, started intents and
 * permission requests for the asserts.
 */
package ru.sydezo.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() runs through to a visible activity, so the first page load and any startup
     * permission request are done before a test sees the controller.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun ActivityController<MainActivity>.webView() = get().findViewById<WebView>(R.id.webView)

    /**
     * Holds the URL of the latest loadUrl; reload and goBack are counted separately, in
     * reloadInvocations and goBackInvocations.
     */
    private fun ActivityController<MainActivity>.loaded() = shadowOf(webView()).lastLoadedUrl

    private fun ActivityController<MainActivity>.visible(id: Int) = get().findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Only the URL and the main-frame flag vary; the rest make a user-tapped GET with no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The user agent keeps the WebView's own string and only gains the app's suffix, and
     * third-party cookies are refused.
     */
    @Test
    fun launcherOpensPortal() {
        val activity = launch()
        val webView = activity.webView()
        assertEquals("https://sydezo.ru/portal", activity.loaded())
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" SydezoApp/1.0 Android"))
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView))
        assertTrue(activity.visible(R.id.swipeRefresh))
        assertFalse(activity.visible(R.id.errorContainer))
    }

    @Test
    fun viewIntentOpensSydezoLinksAndElseThePortal() {
        // Only an https link on the portal host is loaded as given; http links and foreign hosts
        // fall back to the portal page.
        fun view(link: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).loaded()
        assertEquals("https://sydezo.ru/p/abc", view("https://sydezo.ru/p/abc"))
        assertEquals("https://sydezo.ru/portal", view("http://sydezo.ru/p/abc"))
        assertEquals("https://sydezo.ru/portal", view("https://other.example/p/abc"))

        val activity = launch()
        // A push URL extra on a later intent is used even though the intent has no data, and it is
        // joined to the portal host, so "/p/xyz" loads that path there.
        activity.newIntent(Intent(Intent.ACTION_VIEW).putExtra(MainActivity.EXTRA_PUSH_URL, "/p/xyz"))
        assertEquals("https://sydezo.ru/p/xyz", activity.loaded())
    }

    @Test
    fun navigationStaysInPortal() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        // A foreign link is handed to another app as a VIEW intent, and the WebView stays on its
        // page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/x")))
        val external = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://other.example/x", external.dataString)
        assertEquals("https://sydezo.ru/portal", activity.loaded())

        // The activity loads an http portal link again as https, and returning true stops the
        // WebView from loading the http one itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://sydezo.ru/portal/x")))
        assertEquals("https://sydezo.ru/portal/x", activity.loaded())

        // The bare site root is sent to the portal start page instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://sydezo.ru/")))
        assertEquals("https://sydezo.ru/portal", activity.loaded())

        // For an https portal link, false lets the WebView load it itself, so loadUrl is not
        // called and the last loaded URL is unchanged.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://sydezo.ru/portal/x")))
        assertEquals("https://sydezo.ru/portal", activity.loaded())
        // Drains the started-intent queue (the foreign link's intent was already taken above) to
        // prove that no portal link left the app.
        val started = generateSequence { shadowOf(activity.get()).nextStartedActivity }.toList()
        assertTrue(started.none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun loadErrorShowsErrorScreenUntilRetryOrValidatedNetwork() {
        val activity = launch()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
        }

        // A failed subresource leaves the page shown; only main-frame errors switch to the error
        // screen.
        client.onReceivedError(webView, request("https://sydezo.ru/a.png", mainFrame = false), error)
        assertFalse(activity.visible(R.id.errorContainer))

        client.onReceivedError(webView, request("https://sydezo.ru/portal"), error)
        assertTrue(activity.visible(R.id.errorContainer))
        assertFalse(activity.visible(R.id.swipeRefresh))

        // Retry shows the page again and reloads exactly once.
        activity.get().findViewById<View>(R.id.retryButton).performClick()
        assertFalse(activity.visible(R.id.errorContainer))
        assertTrue(activity.visible(R.id.swipeRefresh))
        assertEquals(1, shadowOf(webView).reloadInvocations)

        client.onReceivedError(webView, request("https://sydezo.ru/portal"), error)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Fakes a validated network on the one callback the activity registered; single() also
        // fails if there is not exactly one. That alone hides the error and reloads, for two
        // reloads in all.
        shadowOf(connectivity).networkCallbacks.single().onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities)
        assertFalse(activity.visible(R.id.errorContainer))
        assertEquals(2, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun backGoesBackInPageHistoryElseLeaves() {
        val activity = launch()
        val webView = shadowOf(activity.webView())
        // canGoBack decides the outcome: with history, back steps back in the page and the
        // activity stays.
        webView.setCanGoBack(true)
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.get().isFinishing)

        webView.setCanGoBack(false)
        // Without history, the back press is passed on and finishes the activity.
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.get().isFinishing)

        // The activity's callback still handles back after finishing began, and it steps back
        // again once history returns.
        webView.setCanGoBack(true)
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(2, webView.goBackInvocations)
    }

    @Test
    fun fileChooserAnswersThePageOnce() {
        val activity = launch()
        val webView = activity.webView()
        val chrome = shadowOf(webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val answers = mutableListOf<List<Uri>?>()
        val first = ValueCallback<Array<Uri>> { answers += it?.toList() }
        assertTrue(chrome.onShowFileChooser(webView, first, params))
        // A second chooser opened while the first is pending is still accepted, and one callback
        // gets null at once. The picked file later goes to the other, so each callback is answered
        // exactly once.
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback<Array<Uri>> { answers += it?.toList() }, params))
        assertEquals(listOf<List<Uri>?>(null), answers)

        // Handing the activity's chooser intent back as its result delivers the picked URI to the
        // pending callback.
        val chooser = shadowOf(activity.get()).nextStartedActivityForResult.intent
        val picked = Uri.parse("content://media/picked/1")
        shadowOf(activity.get()).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(null, listOf(picked)), answers)
    }

    @Test
    fun cameraAndMicrophoneOnlyForThePortal() {
        // Held already, so that no startup prompt is open when the page asks.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        // Answers collect across every activity below, so the final list runs in launch order.
        val answers = mutableListOf<String>()
        fun ask(activity: ActivityController<MainActivity>, origin: String) =
            shadowOf(activity.webView()).webChromeClient.onPermissionRequest(
                object : PermissionRequest() {
                    override fun getOrigin() = Uri.parse(origin)
                    override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                    override fun grant(resources: Array<String>) { answers += "grant ${resources.size}" }
                    override fun deny() { answers += "deny" }
                },
            )

        // With CAMERA held, a portal request makes the activity ask only for RECORD_AUDIO; a
        // denial denies the page, and a grant gives it both resources.
        for (granted in listOf(false, true)) {
            val activity = launch()
            ask(activity, "https://sydezo.ru")
            val asked = shadowOf(activity.get()).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; granting in the shadow first
            // means a later permission check agrees with the result.
            activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(if (granted) 0 else -1))
        }

        // Both permissions are now held, so the portal origin, trailing slash included, is granted
        // with no prompt, and a foreign origin is denied.
        val activity = launch()
        ask(activity, "https://sydezo.ru/")
        ask(activity, "https://other.example")
        assertEquals(listOf("deny", "grant 2", "grant 2", "deny"), answers)
    }

    @Test
    fun startupAsksForNotificationsOnce() {
        // The first launch asks for POST_NOTIFICATIONS by itself.
        val activity = launch()
        val asked = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        // After the grant, the page is told through evaluated script that calls
        // window.SydezoNativePush.receiveStatus with "startup-authorized".
        val script = shadowOf(activity.webView()).lastEvaluatedJavascript
        assertTrue(script, script.endsWith("window.SydezoNativePush.receiveStatus.apply(null, [\"startup-authorized\"]);"))

        // Even with the permission denied, a new launch asks nothing, because the earlier startup
        // attempt is remembered.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun httpsDownloadFromSydezoIsEnqueuedWithSession() {
        val activity = launch()
        val listener = shadowOf(activity.webView()).downloadListener
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        CookieManager.getInstance().setCookie("https://sydezo.ru", "session=abc")

        // http links and foreign hosts are refused before DownloadManager sees a request.
        listener.onDownloadStart("http://sydezo.ru/files/a.pdf", "UA", "", "application/pdf", 1)
        listener.onDownloadStart("https://other.example/files/a.pdf", "UA", "", "application/pdf", 1)
        assertEquals(0, downloads.requestCount)

        // The one enqueued request carries the portal's cookie and the page's user agent, so the
        // file downloads within the logged-in session.
        listener.onDownloadStart("https://sydezo.ru/files/a.pdf", "UA", "attachment; filename=a.pdf", "application/pdf", 1)
        assertEquals(1, downloads.requestCount)
        val headers = shadowOf(downloads.getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("UA", headers["User-Agent"])
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }
}
