/*
 * Robolectric unit tests for the web layer's rules: the JSON codec of bridge messages, the
 * escaping of the version put into the document-start script, the one-at-a-time scan requests and
 * the signal to reconnect after network changes.
 */
package ru.sydezo.app.web

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.sydezo.app.web.ScanRequests.Result

@RunWith(RobolectricTestRunner::class)
class WebRulesTest {
    @Test
    fun bridgeMessageCodec() {
        assertEquals(NativeAppRequest.SCAN_QR, NativeAppBridgeMessage.parseRequest("""{"t":"scanQR"}"""))
        assertEquals(NativeAppRequest.READ_CLIPBOARD, NativeAppBridgeMessage.parseRequest("""{"x":1,"t":"readClipboard"}"""))
        // Request names are case-sensitive, the key must be t, and an array or empty input gives
        // null rather than throwing.
        assertNull(NativeAppBridgeMessage.parseRequest("""{"t":"ScanQR"}"""))
        assertNull(NativeAppBridgeMessage.parseRequest("""{"kind":"scanQR"}"""))
        assertNull(NativeAppBridgeMessage.parseRequest("""["scanQR"]"""))
        assertNull(NativeAppBridgeMessage.parseRequest(""))
        // The scanned text is written as a JSON string, so its quote stays escaped.
        assertEquals(
            """{"t":"scanQR","r":{"text":"a\"b"}}""",
            NativeAppBridgeMessage.successResponse(NativeAppRequest.SCAN_QR, "a\"b"),
        )
        assertEquals(
            """{"t":"readClipboard","r":{"error":"denied"}}""",
            NativeAppBridgeMessage.errorResponse(NativeAppRequest.READ_CLIPBOARD, "denied"),
        )
    }

    @Test
    fun documentScriptVersion() {
        // The version goes in as an escaped string literal: quotes, the backslash and the newline
        // can't end the literal, and the rest of the script equals the plain build.
        val script = NativeAppDocumentScript.build("2.0\" + alert(1) + \"\\\n")
        val plain = NativeAppDocumentScript.build("V")
        assertEquals(plain.replace("\"V\"", """"2.0\" + alert(1) + \"\\\n""""), script)
    }

    @Test
    fun scanRequests() {
        val scans = ScanRequests<String>()
        // complete with no pending begin gives a null first field, and a second begin is refused
        // until the pending one completes.
        assertEquals(Result<String>(null, "x", null), scans.complete("x"))
        assertTrue(scans.begin("a"))
        assertFalse(scans.begin("b"))
        // A /p/ link is trimmed, moved from http and www to the https origin and put in the third
        // field; other site URLs go in the second, and null gives neither.
        assertEquals(Result("a", null, "https://sydezo.ru/p/tok"), scans.complete(" http://www.sydezo.ru/p/tok "))
        assertTrue(scans.begin("b"))
        assertEquals(Result("b", "https://sydezo.ru/board/1", null), scans.complete("https://sydezo.ru/board/1"))
        assertTrue(scans.begin("c"))
        assertEquals(Result("c", null, null), scans.complete(null))
    }

    @Test
    fun reconnectSignal() {
        // Traced: false gives false, the first true gives true, a repeated true gives false; after
        // onNetworkChanged, or after a false, the next true signals again.
        val policy = ReconnectPolicy()
        assertFalse(policy.onCapabilities(false))
        assertTrue(policy.onCapabilities(true))
        assertFalse(policy.onCapabilities(true))
        policy.onNetworkChanged()
        assertTrue(policy.onCapabilities(true))
        assertFalse(policy.onCapabilities(false))
        assertTrue(policy.onCapabilities(true))
    }
}
