// Test-only stand-in for the device's WebView provider (Chromium), which Robolectric lacks (see README).
// androidx.webkit finds this glue class through WebView.getWebViewClassLoader() (ShadowWebViewProvider).
// It reports WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT, keeps the listeners and document-start
// scripts that the app adds to each WebView with their allowed origins, and hands a page message to a
// listener as Chromium would, returning what the app replies through its JavaScriptReplyProxy.
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable

object SupportLibReflectionUtil {
    class Page {
        val listeners = mutableMapOf<String, Pair<List<String>, InvocationHandler>>()
        val documentStartScripts = mutableListOf<Pair<String, List<String>>>()
    }

    private val pages = WeakHashMap<WebView, Page>()

    /**
     * Reports only these two features, far fewer than Chromium, so androidx.webkit treats every
     * other feature as unsupported.
     */
    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = InvocationHandler { _, method, args ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1")
            "createWebView" -> webViewProvider(page(args[0] as WebView))
            else -> null
        }
    }

    fun page(webView: WebView): Page = pages.getOrPut(webView) { Page() }

    /**
     * Posts [data] from a frame at [origin] to the listener named [objectName]; a listener whose
     * allowed origins don't hold it gets nothing. Returns the app's replies.
     */
    fun postMessage(
        webView: WebView,
        objectName: String,
        data: String,
        origin: String = "https://sydezo.ru",
        isMainFrame: Boolean = true,
    ): List<String> {
        val replies = mutableListOf<String>()
        val (origins, listener) = page(webView).listeners[objectName] ?: return replies
        // Only an exact origin or a lone "*" matches here, whereas Chromium also accepts rules
        // with a subdomain wildcard.
        if (origin !in origins && "*" !in origins) return replies
        val message = InvocationHandler { _, method, _ ->
            if (method.name == "getData") data else arrayOfNulls<InvocationHandler>(0)
        }
        var peer: Any? = null
        val replyProxy = InvocationHandler { _, method, args ->
            when (method.name) {
                "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
                "postMessage" -> replies.add(args[0] as String).let { null }
                else -> null
            }
        }
        val onPostMessage = WebMessageListenerBoundaryInterface::class.java.getMethod(
            "onPostMessage",
            WebView::class.java,
            InvocationHandler::class.java,
            Uri::class.java,
            Boolean::class.javaPrimitiveType,
            InvocationHandler::class.java,
        )
        listener.invoke(null, onPostMessage, arrayOf(webView, message, Uri.parse(origin), isMainFrame, replyProxy))
        return replies
    }

    /**
     * Every other provider call, such as removing a listener, does nothing here, whereas Chromium
     * would carry it out.
     */
    @Suppress("UNCHECKED_CAST")
    private fun webViewProvider(page: Page) = InvocationHandler { _, method, args ->
        when (method.name) {
            "addWebMessageListener" ->
                page.listeners.put(args[0] as String, (args[1] as Array<String>).toList() to args[2] as InvocationHandler)
                    .let { null }
            "addDocumentStartJavaScript" ->
                page.documentStartScripts.add(args[0] as String to (args[1] as Array<String>).toList()).let { null }
            else -> null
        }
    }
}
