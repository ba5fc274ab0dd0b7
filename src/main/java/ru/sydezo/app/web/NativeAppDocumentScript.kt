/*
 * Builds JavaScript for document start that exposes window.SydezoNativeApp on the top frame. Each
 * call posts {t: kind} to SydezoNativeAppBridge and returns a Promise stored in pending under that
 * kind. A second call for the same kind gets the same Promise. deliver resolves it with the
 * reply's r, and then the entry is deleted.
 */
package ru.sydezo.app.web

import org.json.JSONObject

/** Document-start скрипт моста `window.SydezoNativeApp` для страницы портала. */
object NativeAppDocumentScript {

    /**
     * JSONObject.quote makes versionName a valid JS string literal even when it contains quotes or
     * backslashes.
     */
    fun build(versionName: String): String = """
        (function() {
          // Из iframe сообщения моста не принимаются — Promise там повис бы навсегда.
          if (window.top !== window || window.SydezoNativeApp) return;
          var pending = {};
          function deliver(event) {
            var message = JSON.parse(event.data);
            var p = pending[message.t];
            if (p) p.resolve(message.r);
          }
          function request(kind) {
            if (pending[kind]) return pending[kind].promise;
            window.SydezoNativeAppBridge.onmessage = deliver;
            var resolveFn;
            var promise = new Promise(function(resolve) { resolveFn = resolve; }).then(function(result) {
              delete pending[kind];
              return result;
            });
            pending[kind] = { resolve: resolveFn, promise: promise };
            window.SydezoNativeAppBridge.postMessage(JSON.stringify({ t: kind }));
            return promise;
          }
          window.SydezoNativeApp = {
            platform: "android",
            version: ${JSONObject.quote(versionName)},
            scanQR: function() { return request("scanQR"); },
            readClipboard: function() { return request("readClipboard"); }
          };
        })();
    """.trimIndent()
}
