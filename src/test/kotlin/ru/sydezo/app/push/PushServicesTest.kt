/*
 * Robolectric tests that call the FCM and RuStore messaging services directly and check what
 * reaches MainActivity's WebView and the NotificationManager. Each test writes PushPrefs before
 * the service acts, because the services read pushWanted and activeProvider from it. The FCM test
 * reads the last JavaScript the WebView evaluated to see which token the page got. The RuStore
 * test follows a posted notification's content intent into a fresh activity and checks the URL
 * that activity loads.
 */
package ru.sydezo.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.sydezo.app.MainActivity
import ru.sydezo.app.R

/** The push services, started as their SDKs start them. */
@RunWith(RobolectricTestRunner::class)
class PushServicesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PushPrefs(app)

    private fun ActivityController<MainActivity>.webView() = shadowOf(get().findViewById<WebView>(R.id.webView))

    @Test
    fun refreshedFcmTokenReachesThePageInFront() {
        prefs.pushWanted = true
        prefs.activeProvider = PushProvider.FCM
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(SydezoFirebaseMessagingService::class.java).create().get()
        // The page call expected for a token: the token, the provider name and this install's id,
        // passed to receiveToken.
        fun delivered(token: String) = """receiveToken.apply(null, ["$token","fcm","${prefs.installationId}"]);"""
        // Keeps only the text after the last SydezoNativePush., so the expectations need not spell
        // out that prefix.
        fun lastCall() = activity.webView().lastEvaluatedJavascript.substringAfterLast("SydezoNativePush.")

        service.onNewToken("t1")
        assertEquals(delivered("t1"), lastCall())

        // While the activity is paused, a new token is not pushed to the page; t2 is expected to
        // arrive only on resume.
        activity.pause()
        service.onNewToken("t2")
        assertEquals(delivered("t1"), lastCall())
        activity.resume()
        assertEquals(delivered("t2"), lastCall())

        // With pushWanted off, t3 is neither delivered nor replayed on resume, so the page still
        // holds t2.
        prefs.pushWanted = false
        service.onNewToken("t3")
        activity.pause().resume()
        assertEquals(delivered("t2"), lastCall())
    }

    @Test
    fun pushMessageBecomesOneNotificationThatOpensItsUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.pushWanted = true
        val service = Robolectric.buildService(SydezoRuStoreMessagingService::class.java).create().get()
        val message = RemoteMessage(mapOf("eventId" to "e1", "title" to "Звонок", "body" to "Вас вызывают", "url" to "/p/abc"))
        // The same eventId is delivered twice and e2 comes after push is switched off, so single()
        // below fails if either is posted.
        service.onMessageReceived(message)
        service.onMessageReceived(message)
        prefs.pushWanted = false
        service.onMessageReceived(RemoteMessage(mapOf("eventId" to "e2", "url" to "/p/def")))

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Звонок", notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Opening the activity with the tapped intent must load the relative url resolved against
        // the site's https origin.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("https://sydezo.ru/p/abc", activity.webView().lastLoadedUrl)
    }
}
