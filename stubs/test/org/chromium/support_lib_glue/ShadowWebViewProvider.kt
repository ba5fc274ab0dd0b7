// Test-only part of the WebView provider stand-in (see SupportLibReflectionUtil and README): Robolectric's
// WebView shadow, whose getWebViewClassLoader() lets androidx.webkit find the stand-in's glue class, and
// the provider's parsing of a file chooser's result.
package org.chromium.support_lib_glue

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowWebViewProvider : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = ShadowWebViewProvider::class.java.classLoader!!
    }
}

/** The provider's reading of a file chooser's result: the picked file's URI, none when cancelled. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
