/*
 * Posts web messages to the activity's named bridges through a test helper, as the portal page
 * would, and checks the replies, the loaded URL, the evaluated script and the saved file. post
 * gives back the list of replies sent to the page for that message. A reply that waits on a
 * permission prompt or a started activity is added to the same list once that event is fed in, so
 * some lists are read only afterwards.
 */
package ru.sydezo.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.WebView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.sydezo.app.push.PushPrefs
import java.io.ByteArrayOutputStream

/** The page bridges, with a message posted as the portal page would post it. */
@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val scan = """{"t":"scanQR"}"""

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)!!

    /**
     * isMainFrame false posts the message as a subframe would.
     */
    private fun MainActivity.post(bridge: String, data: String, isMainFrame: Boolean = true) =
        SupportLibReflectionUtil.postMessage(webView(), bridge, data, isMainFrame = isMainFrame)

    /**
     * Answers the activity's latest permission request; 0 grants and -1 denies.
     */
    private fun MainActivity.answerPermission(granted: Boolean) {
        val asked = shadowOf(this).lastRequestedPermission
        onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(if (granted) 0 else -1))
    }

    @Test
    fun readClipboardAndTheNamespaceScript() {
        val activity = launch().get()
        // Exactly one document-start script is added, limited to the portal origin, and it carries
        // the app's version name.
        val (script, origins) = SupportLibReflectionUtil.page(activity.webView()).documentStartScripts.single()
        assertEquals(listOf("https://sydezo.ru"), origins)
        assertTrue(script.contains("version: \"${BuildConfig.VERSION_NAME}\""))

        val read = """{"t":"readClipboard"}"""
        assertEquals(listOf("""{"t":"readClipboard","r":{"error":"empty"}}"""), activity.post("SydezoNativeAppBridge", read))
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("code", "A1B2"))
        assertEquals(listOf("""{"t":"readClipboard","r":{"text":"A1B2"}}"""), activity.post("SydezoNativeAppBridge", read))
        // A subframe gets no reply, not even an error.
        assertEquals(emptyList<String>(), activity.post("SydezoNativeAppBridge", read, isMainFrame = false))
    }

    @Test
    fun scanQrRepliesWithTheScanOrOpensPortalLinks() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        // With no camera feature at all, the scan is refused at once as unavailable.
        assertEquals(listOf("""{"t":"scanQR","r":{"error":"unavailable"}}"""), activity.post("SydezoNativeAppBridge", scan))

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // With a camera but no CAMERA permission, the scan prompts first and replies only after
        // the prompt is answered.
        val replies = activity.post("SydezoNativeAppBridge", scan)
        activity.answerPermission(false)
        assertEquals(listOf("""{"t":"scanQR","r":{"error":"camera-denied"}}"""), replies)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // In each round, a second scan while one is open is answered cancelled at once. The first
        // scan opens the scanner activity and gets the scanned contents as its result.
        val scanned = listOf("hello", "https://www.sydezo.ru/p/abc").map { contents ->
            val replies = activity.post("SydezoNativeAppBridge", scan)
            assertEquals(listOf("""{"t":"scanQR","r":{"error":"cancelled"}}"""), activity.post("SydezoNativeAppBridge", scan))
            val scanner = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(CaptureActivity::class.java.name, scanner.component?.className)
            shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
            replies
        }
        // A portal entry link is opened in the app rather than handed to the page.
        assertEquals(
            listOf(listOf("""{"t":"scanQR","r":{"text":"hello"}}"""), listOf("""{"t":"scanQR","r":{"error":"cancelled"}}""")),
            scanned,
        )
        // The www link was loaded with the www prefix dropped from the host.
        assertEquals("https://sydezo.ru/p/abc", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun pushBridgeReportsToThePage() {
        // Keeps only what follows the last ".apply" in the last evaluated script, which is the
        // argument list handed to the page's callback.
        fun MainActivity.lastCall() = shadowOf(webView()).lastEvaluatedJavascript.orEmpty().substringAfterLast(".apply")
        fun MainActivity.push(action: String) = post("SydezoAndroidPush", """{"action":"$action"}""").let { lastCall() }
        // Marking the startup prompt as done stops the launch from asking by itself, so the only
        // request is the one the subscribe message causes.
        PushPrefs(app).startupPromptAttempted = true
        var activity = launch().get()
        // Nothing is reported yet, because the answer waits on the prompt.
        assertEquals("", activity.push("subscribe"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.answerPermission(false)
        assertEquals("""(null, ["denied"]);""", activity.lastCall())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = launch().get()
        // No RuStore app and no Play services under Robolectric: no provider to be had.
        assertEquals("""(null, ["error"]);""", activity.push("subscribe"))
        // After unsubscribe, status reports denied although the permission is still held.
        activity.push("unsubscribe")
        assertEquals("""(null, ["denied"]);""", activity.push("status"))
    }

    @Test
    fun blobDownloadIsSavedToDownloads() {
        // Adds the pdf mapping so that the saved name ends in .pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val resolver = shadowOf(app.contentResolver)
        val saved = ByteArrayOutputStream()
        // Catches whatever is written to the row URI that the first insert is expected to return.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        val activity = launch().get()

        activity.post("SydezoBlobDownload", "not json")
        // 7,000,000 base64 characters decode to 7,000,000 / 4 × 3 = 5,250,000 bytes, which is over
        // the 5,242,880 limit. Like the non-JSON message, this never reaches an insert.
        activity.post("SydezoBlobDownload", """{"mime":"application/pdf","data":"${"A".repeat(7_000_000)}"}""")
        assertEquals(0, resolver.insertStatements.size)

        val bytes = byteArrayOf(37, 80, 68, 70, 0, -1)
        activity.post("SydezoBlobDownload", """{"mime":"application/pdf","data":"${Base64.encodeToString(bytes, Base64.NO_WRAP)}"}""")
        // Saving runs off the main thread, so the test polls for up to ten seconds, idling the
        // main looper each round so the posted toast can appear.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(app.getString(R.string.download_saved), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(bytes, saved.toByteArray())
        val values = resolver.insertStatements.single().contentValues
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("""\d{8}-\d{6}-\d{3}\.pdf""")))
        // Environment.DIRECTORY_DOWNLOADS is "Download", without an s.
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }
}
