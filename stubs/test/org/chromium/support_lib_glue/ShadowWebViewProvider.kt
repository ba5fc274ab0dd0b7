// Test-only part of the WebView provider stand-in (see SupportLibReflectionUtil and README): Robolectric's
// WebView shadow, whose getWebViewClassLoader() lets androidx.webkit find the stand-in's glue class.
package org.chromium.support_lib_glue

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
