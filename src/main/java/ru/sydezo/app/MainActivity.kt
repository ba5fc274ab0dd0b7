/*
 * Hosts the portal in one WebView and connects it to native features: notification permission and
 * push subscription, QR scanning, clipboard reads, file choosing, camera and microphone grants,
 * and downloads. Portal pages reach the app through three web message listeners limited to
 * PORTAL_ORIGIN. Replies go back either through the listener's reply proxy or through
 * evaluateJavascript calls on window.SydezoNativePush. Activity result launchers are registered as
 * fields, and their callbacks resume flows started elsewhere through shared state:
 * pendingPermissionRequest, filePathCallback, scanRequests and the two notification-permission
 * flags. Navigation decides for each URL whether to stay in the WebView, switch to https, or hand
 * the link to another app. A network callback and onResume reload the page when the error panel is
 * showing.
 */
package ru.sydezo.app

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject
import ru.sydezo.app.databinding.ActivityMainBinding
import ru.sydezo.app.download.BlobDownloadMessage
import ru.sydezo.app.download.BlobDownloadSaver
import ru.sydezo.app.link.LinkValidator
import ru.sydezo.app.link.PortalLinks
import ru.sydezo.app.push.PushBridgeAction
import ru.sydezo.app.push.PushBridgeMessage
import ru.sydezo.app.push.PushJsBridgeCallback
import ru.sydezo.app.push.PushManager
import ru.sydezo.app.push.PushPrefs
import ru.sydezo.app.push.PushTokenRelay
import ru.sydezo.app.web.NativeAppBridgeMessage
import ru.sydezo.app.web.NativeAppDocumentScript
import ru.sydezo.app.web.NativeAppRequest
import ru.sydezo.app.web.ReconnectPolicy
import ru.sydezo.app.web.ScanRequests
import ru.sydezo.app.web.UserAgentProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * onCreate wires every bridge, listener and the document-start script before handleIntent loads
 * the first URL, so they are in place when the first page starts.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * WebView's file chooser callback, held until the chooser result arrives or a newer chooser
     * request replaces it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A WebView media permission request parked while the system permission dialog is open;
     * permissionLauncher reads it and clears it.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Created lazily on first use; its callback forwards tokens and status strings to the page
     * through callPushJavaScript, which switches to the UI thread itself.
     */
    private val pushManager: PushManager by lazy {
        PushManager(
            this,
            object : PushJsBridgeCallback {
                    override fun receiveToken(token: String, provider: String, installationId: String) =
                        callPushJavaScript("receiveToken", listOf(token, provider, installationId))

                    override fun receiveStatus(status: String) = callPushJavaScript("receiveStatus", listOf(status))
                },
        )
    }
    /**
     * Turns the chooser result into URIs (or null when cancelled) for the waiting callback, then
     * clears the field so a later chooser cannot reuse it.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        filePathCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
        )
        filePathCallback = null
    }
    /**
     * Tracks which page requester is waiting for a scan; begin refuses a second requester and
     * complete hands back the waiting one.
     */
    private val scanRequests = ScanRequests<JavaScriptReplyProxy>()
    /**
     * Either continues the scan or ends it with the camera-denied error sent to the waiting page.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        if (isGranted) startScan() else finishScan(null, error = "camera-denied")
    }

    /**
     * A scan result without contents falls through to finishScan's default cancelled error.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { finishScan(it.contents) }

    /**
     * After the dialog, each requested resource is checked again instead of reading the dialog's
     * result map, so permissions granted earlier also count. Resources with no Android permission
     * count as granted. The web request is granted or denied as a whole: video plus audio, with
     * camera granted and microphone refused, gives deny.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        val request = pendingPermissionRequest ?: return@registerForActivityResult
        pendingPermissionRequest = null
        val granted = request.resources.all {
            val androidPermission = androidPermissionFor(it) ?: return@all true
            ContextCompat.checkSelfPermission(this, androidPermission) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) request.grant(request.resources) else request.deny()
    }

    private val pushPrefs: PushPrefs by lazy { PushPrefs(this) }
    /**
     * True while the POST_NOTIFICATIONS dialog is up, so onPostResume and the SUBSCRIBE action do
     * not launch a second request.
     */
    private var notificationPermissionAsking = false
    /**
     * Marks that the open dialog came from the startup prompt; it is saved with the instance state
     * so a recreated activity still treats the result as a startup result.
     */
    private var startupPermissionInFlight = false
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationPermissionAsking = false
        // Only a startup grant records a pending startup subscription and tells the page
        // startup-authorized. PushManager hears about every result, granted or not.
        if (startupPermissionInFlight) {
            startupPermissionInFlight = false
            if (granted) {
                pushPrefs.startupSubscriptionPending = true
                reportStartupPermission()
            }
        }
        pushManager.onPermissionResult()
    }

    /**
     * Created on first blob save; saving runs on blobDownloadExecutor, not the main thread.
     */
    private val blobDownloadSaver: BlobDownloadSaver by lazy { BlobDownloadSaver(this) }
    /**
     * One worker thread, so saves run one at a time in the order they were received; it is shut
     * down in onDestroy.
     */
    private val blobDownloadExecutor = Executors.newSingleThreadExecutor()

    private val connectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)
    }
    /**
     * Decides from network events whether a reload is due.
     */
    private val reconnect = ReconnectPolicy()
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Network callbacks arrive off the main thread, so reconnect state is updated on the UI
        // thread, where the views it leads to are touched.
        override fun onAvailable(network: Network) {
            runOnUiThread { reconnect.onNetworkChanged() }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            // Validated means the system has confirmed internet access. onCapabilities returning
            // true only leads to a reload when the error panel is showing.
            val validated = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            )
            runOnUiThread {
                if (reconnect.onCapabilities(validated)) reloadIfShowingError()
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread { reconnect.onNetworkChanged() }
        }
    }

    /**
     * installSplashScreen must run before super.onCreate. The startup flag comes from saved state,
     * and notificationPermissionAsking copies it so onPostResume does not open a second dialog
     * while the restored one's result is pending.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        startupPermissionInFlight =
            savedInstanceState?.getBoolean(STARTUP_PERMISSION_IN_FLIGHT) == true
        notificationPermissionAsking = startupPermissionInFlight
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgeInsets()
        // Runs after setContentView because it needs binding.webView for the third-party cookie
        // setting.
        setupCookies()
        setupWebView()
        setupPushBridge()
        setupNativeAppBridge()
        setupBlobDownloadBridge()
        setupDownloads()
        setupSwipeRefresh()
        setupRetryButton()
        setupBackNavigation()
        // Paired with unregisterNetworkCallback in onDestroy.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        handleIntent(intent)
    }

    /**
     * setIntent makes later getIntent calls see the newest intent before it is loaded.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // The token relay is attached only between onResume and onPause; tokens are handed to
        // pushManager only while it is attached.
        PushTokenRelay.attach { provider, token -> pushManager.deliverTokenIfWanted(provider, token) }
        // Coming back to the app retries a page that failed to load.
        reloadIfShowingError()
    }

    override fun onPause() {
        super.onPause()
        // Writes cookies to persistent storage so the session survives if the process is killed in
        // the background.
        CookieManager.getInstance().flush()
        PushTokenRelay.detach()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Show the system notification permission dialog once, and only while the portal
        // has not recorded a push choice yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !pushPrefs.startupPromptAttempted &&
            !pushPrefs.hasPushChoice &&
            !pushManager.hasNotificationPermission() &&
            !notificationPermissionAsking
        ) {
            // Marked as attempted before the launch, so the prompt is not shown again even if the
            // dialog is dismissed or the process dies before the result.
            pushPrefs.startupPromptAttempted = true
            startupPermissionInFlight = true
            requestNotificationPermission()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the startup flag so a recreated activity still treats the pending result as the
        // startup prompt's result.
        outState.putBoolean(STARTUP_PERMISSION_IN_FLIGHT, startupPermissionInFlight)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        connectivityManager.unregisterNetworkCallback(networkCallback)
        blobDownloadExecutor.shutdown()
    }

    private fun applyEdgeToEdgeInsets() {
        // Padding the root by the system bar insets keeps the WebView clear of the status and
        // navigation bars; the insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.root.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom,
            )
            insets
        }
    }

    private fun setupCookies() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are refused for this WebView; first-party cookies are accepted.
            setAcceptThirdPartyCookies(binding.webView, false)
        }
    }

    private fun setupWebView() {
        binding.webView.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // UserAgentProvider.build receives the WebView's default user agent as input.
                userAgentString = UserAgentProvider.build(userAgentString)
            }
            webViewClient = SydezoWebViewClient()
            webChromeClient = SydezoWebChromeClient()
        }
    }

    private fun setupPushBridge() {
        // Without WEB_MESSAGE_LISTENER, no push bridge is installed and the page has no way to
        // reach PushManager.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            binding.webView,
            "SydezoAndroidPush",
            setOf(PORTAL_ORIGIN),
        ) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) return@addWebMessageListener
            // parseAction may return null for unknown data, and handlePushAction treats null as a
            // no-op.
            runOnUiThread { handlePushAction(PushBridgeMessage.parseAction(message.data)) }
        }
    }

    private fun setupNativeAppBridge() {
        // Both features are needed: the listener receives requests, and the document-start script
        // defines the namespace the page calls.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) return
        WebViewCompat.addWebMessageListener(
            binding.webView,
            "SydezoNativeAppBridge",
            setOf(PORTAL_ORIGIN),
        ) { _, message, _, isMainFrame, replyProxy ->
            if (!isMainFrame) return@addWebMessageListener
            // Requests that do not parse are dropped without any reply.
            val request = NativeAppBridgeMessage.parseRequest(message.data) ?: return@addWebMessageListener
            runOnUiThread {
                when (request) {
                    NativeAppRequest.SCAN_QR -> handleScanQrRequest(replyProxy)
                    NativeAppRequest.READ_CLIPBOARD -> handleReadClipboardRequest(replyProxy)
                }
            }
        }
        // Inject the native-app namespace before any portal script runs.
        WebViewCompat.addDocumentStartJavaScript(
            binding.webView,
            NativeAppDocumentScript.build(BuildConfig.VERSION_NAME),
            setOf(PORTAL_ORIGIN),
        )
    }

    /**
     * The scan flow runs: camera feature check, then scanRequests.begin, then the camera
     * permission, then startScan, then finishScan. Each early exit replies to the requester at
     * once.
     */
    private fun handleScanQrRequest(requester: JavaScriptReplyProxy) {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            requester.postMessage(NativeAppBridgeMessage.errorResponse(NativeAppRequest.SCAN_QR, "unavailable"))
            return
        }
        if (!scanRequests.begin(requester)) {
            // A scan is already in progress; reject the duplicate request.
            requester.postMessage(NativeAppBridgeMessage.errorResponse(NativeAppRequest.SCAN_QR, "cancelled"))
            return
        }
        // When the permission is missing, cameraPermissionLauncher continues the flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScan()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startScan() {
        // Scans QR codes only, with an empty prompt, no beep and a locked orientation.
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("")
            .setBeepEnabled(false)
            .setOrientationLocked(true)
        try {
            scanLauncher.launch(options)
        } catch (_: ActivityNotFoundException) {
            // Ends the pending request with unavailable when no activity can run the scanner.
            finishScan(null, error = "unavailable")
        }
    }

    /**
     * complete returns the waiting requester (if any), the text, and an optional URL to open.
     * Non-null text gives a success reply; otherwise the error reason is sent. For example, a
     * camera refusal passes null with camera-denied, and a cancelled scan passes null with the
     * default cancelled.
     */
    private fun finishScan(contents: String?, error: String = "cancelled") {
        val result = scanRequests.complete(contents)
        result.replyTo?.postMessage(
            result.text?.let { NativeAppBridgeMessage.successResponse(NativeAppRequest.SCAN_QR, it) }
                ?: NativeAppBridgeMessage.errorResponse(NativeAppRequest.SCAN_QR, error),
        )
        // Load the link resolved from the scan, if any, in the app.
        result.open?.let(::loadUrl)
    }

    /**
     * A missing clipboard and empty text both produce the empty error, so the page never gets an
     * empty success.
     */
    private fun handleReadClipboardRequest(requester: JavaScriptReplyProxy) {
        val text = readClipboardText()
        requester.postMessage(
            if (text.isNullOrEmpty()) {
                NativeAppBridgeMessage.errorResponse(NativeAppRequest.READ_CLIPBOARD, "empty")
            } else {
                NativeAppBridgeMessage.successResponse(NativeAppRequest.READ_CLIPBOARD, text)
            },
        )
    }

    /**
     * Reads only the first clip item; coerceToText turns non-text items into text as well.
     */
    private fun readClipboardText(): String? {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        return clip.getItemAt(0).coerceToText(this)?.toString()
    }

    /**
     * SUBSCRIBE ends any pending startup subscription because the page has taken over, then asks
     * for permission on Android 13+ if it is missing and no dialog is open. UNSUBSCRIBE cancels
     * the startup marker so a later startup result does not report startup-authorized.
     */
    private fun handlePushAction(action: PushBridgeAction?) {
        when (action) {
            PushBridgeAction.SUBSCRIBE -> {
                pushPrefs.startupSubscriptionPending = false
                pushManager.onSubscribe()
                if (!pushManager.hasNotificationPermission() &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !notificationPermissionAsking
                ) {
                    requestNotificationPermission()
                }
            }
            PushBridgeAction.UNSUBSCRIBE -> {
                startupPermissionInFlight = false
                pushPrefs.startupSubscriptionPending = false
                pushManager.onUnsubscribe()
            }
            // With a startup grant pending and permission held, the page receives
            // startup-authorized instead of the usual status, so it can answer with
            // STARTUP_SUBSCRIBE and then STARTUP_COMPLETE.
            PushBridgeAction.STATUS -> {
                // Status requests are ignored while the startup prompt is outstanding.
                if (!startupPermissionInFlight) {
                    if (pushPrefs.startupSubscriptionPending && pushManager.hasNotificationPermission()) {
                        reportStartupPermission()
                    } else {
                        pushManager.onStatus()
                    }
                }
            }
            PushBridgeAction.STARTUP_SUBSCRIBE -> {
                // Subscribes only while the startup grant is still pending and the permission is
                // still held.
                if (pushPrefs.startupSubscriptionPending && pushManager.hasNotificationPermission()) {
                    pushManager.onSubscribe()
                }
            }
            PushBridgeAction.STARTUP_COMPLETE -> {
                pushPrefs.startupSubscriptionPending = false
            }
            null -> Unit
        }
    }

    private fun requestNotificationPermission() {
        // The flag is set before launching, so checks made while the dialog is open see it.
        notificationPermissionAsking = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun reportStartupPermission() {
        callPushJavaScript("receiveStatus", listOf("startup-authorized"))
    }

    private fun callPushJavaScript(function: String, arguments: List<String>) {
        // Runs on the UI thread because WebView must be used there, so it can be called from any
        // thread. Nothing is sent unless the current page is exactly on the portal origin.
        runOnUiThread {
            if (!PortalLinks.isExactPortalOrigin(binding.webView.url)) return@runOnUiThread
            // JSONObject.quote turns each argument into a quoted, escaped JS string. For example,
            // receiveStatus with "x" builds window.SydezoNativePush &&
            // window.SydezoNativePush.receiveStatus && ….apply(null, ["x"]);
            val encoded = arguments.joinToString(",") { JSONObject.quote(it) }
            // The call is a no-op if the page has not defined SydezoNativePush or the function.
            val target = "window.SydezoNativePush && window.SydezoNativePush.$function"
            binding.webView.evaluateJavascript("$target && $target.apply(null, [$encoded]);", null)
        }
    }

    private fun setupDownloads() {
        binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val scheme = Uri.parse(url).scheme?.lowercase()
            if (scheme == "blob" || scheme == "data") {
                startBlobDownload(url)
            } else {
                startHttpDownload(url, userAgent, contentDisposition, mimeType)
            }
        }
    }

    /**
     * Sends the WebView's cookies and user agent so downloads that need the session still work.
     * The file name is guessed from the URL, Content-Disposition and MIME type. A notification is
     * shown while downloading and after it completes.
     */
    private fun startHttpDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
    ) {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        // Only https downloads from a Sydezo host are enqueued; anything else is dropped silently.
        if (scheme != "https" || !PortalLinks.isSydezoHost(uri.host)) return

        val request = DownloadManager.Request(uri).apply {
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
            addRequestHeader("User-Agent", userAgent)
            setMimeType(mimeType)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType),
            )
        }

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The download runs in the system DownloadManager, so it continues if the activity goes
        // away.
        manager.enqueue(request)
        Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
    }

    private fun startBlobDownload(url: String) {
        // The synthesized read runs in the page's JS context; never execute it for a
        // foreign or redirected document.
        if (!PortalLinks.isExactPortalOrigin(binding.webView.url)) return
        // WebView cannot download blob: URLs itself, so the blob is read in page JS as base64
        // and passed back through the SydezoBlobDownload bridge to be saved to Downloads.
        val script = """
            fetch(${JSONObject.quote(url)}).then(function(response) { return response.blob(); }).then(function(blob) {
                if (blob.size > 5242880) {
                    window.SydezoBlobDownload.postMessage(JSON.stringify({ status: "too_large" }));
                    return;
                }
                var reader = new FileReader();
                reader.onload = function() {
                    var result = reader.result;
                    var payload = result.substring(result.indexOf(',') + 1);
                    window.SydezoBlobDownload.postMessage(JSON.stringify({ mime: blob.type, data: payload }));
                };
                reader.readAsDataURL(blob);
            }).catch(function() {});
        """.trimIndent()
        // The script's result comes back through the SydezoBlobDownload listener, not the
        // evaluateJavascript callback. The page refuses blobs over 5242880 bytes, strips the
        // data-URL prefix up to the first comma so only base64 remains, and posts nothing if the
        // fetch fails.
        binding.webView.evaluateJavascript(script, null)
    }

    /**
     * Like the other bridges, it accepts only main-frame messages from PORTAL_ORIGIN and is absent
     * without WEB_MESSAGE_LISTENER.
     */
    private fun setupBlobDownloadBridge() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            binding.webView,
            "SydezoBlobDownload",
            setOf(PORTAL_ORIGIN),
        ) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) return@addWebMessageListener
            val parsed = BlobDownloadMessage.parse(message.data) ?: return@addWebMessageListener
            // The size limit is checked again natively, and oversized payloads are dropped without
            // saving.
            if (BlobDownloadMessage.exceedsSizeLimit(parsed.base64Data)) return@addWebMessageListener
            val filename = BlobDownloadMessage.suggestFilename(parsed.mimeType, currentDateStamp())
            // An empty MIME type is saved as application/octet-stream; the file name still comes
            // from the original, possibly empty, type.
            val mimeType = parsed.mimeType.ifEmpty { "application/octet-stream" }
            blobDownloadExecutor.execute {
                blobDownloadSaver.save(filename, mimeType, parsed.base64Data)
            }
        }
    }

    /**
     * Builds a stamp down to milliseconds, so two saves in the same second get different names.
     * Locale.US keeps the digits ASCII.
     */
    private fun currentDateStamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())

    private fun setupSwipeRefresh() {
        // Pulling down reloads the page; onPageFinished and onReceivedError stop the spinner.
        binding.swipeRefresh.setOnRefreshListener { binding.webView.reload() }
    }

    private fun setupRetryButton() {
        binding.retryButton.setOnClickListener {
            // The error panel is hidden before the reload; if the reload fails again,
            // onReceivedError shows it again.
            showError(false)
            binding.webView.reload()
        }
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Steps back through the WebView history first; only an empty history falls
                    // through to the system back action.
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        // Disabling this callback before re-dispatching lets the default back
                        // action run instead of coming back here; it is enabled again for the
                        // presses after the app comes back.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            },
        )
    }

    /**
     * A push URL extra wins, then a data URI that passes LinkValidator, then the portal home. A
     * VIEW intent whose data fails validation, or a null intent, loads PORTAL_URL.
     */
    private fun handleIntent(intent: Intent?) {
        val pushUrl = intent?.getStringExtra(EXTRA_PUSH_URL)
        val dataUri = intent?.data
        val target = when {
            pushUrl != null -> PortalLinks.resolveNotificationUrl(pushUrl)
            dataUri != null && LinkValidator.isValidExternalLink(dataUri.scheme, dataUri.toString()) ->
                dataUri.toString()
            else -> PORTAL_URL
        }
        loadUrl(target)
    }

    /**
     * The error panel is hidden before each load so the new page is visible.
     */
    private fun loadUrl(url: String) {
        showError(false)
        binding.webView.loadUrl(url)
    }

    /**
     * The error panel and the swipe-refresh container (which holds the WebView) are shown one at a
     * time, never together.
     */
    private fun showError(show: Boolean) {
        binding.errorContainer.visibility = if (show) View.VISIBLE else View.GONE
        binding.swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun isShowingError(): Boolean = binding.errorContainer.visibility == View.VISIBLE

    /**
     * Called from onResume and from the network callback; it does nothing while a page is showing
     * normally.
     */
    private fun reloadIfShowingError() {
        if (isShowingError()) {
            showError(false)
            binding.webView.reload()
        }
    }

    /**
     * If no app can handle the link, it is ignored without any message to the user.
     */
    private fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            // No app can handle the link.
        }
    }

    /**
     * Only camera and microphone map to Android permissions; any other resource returns null,
     * meaning no runtime permission is requested for it.
     */
    private fun androidPermissionFor(resource: String): String? = when (resource) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
        else -> null
    }

    private inner class SydezoWebViewClient : WebViewClient() {
        /**
         * Returning true stops WebView from loading the URL itself. The host is checked before the
         * scheme, so any link to a foreign host leaves the app. For example, an https main-frame
         * link on a Sydezo host whose path does not open in the app and is the home page reloads
         * PORTAL_URL.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Any host outside Sydezo opens in another app, whatever its scheme.
            if (!PortalLinks.isSydezoHost(uri.host)) {
                openExternal(uri)
                return true
            }
            return when (uri.scheme?.lowercase()) {
                "http" -> {
                    // Plain http on a Sydezo host is reloaded in the app as https.
                    loadUrl(uri.buildUpon().scheme("https").build().toString())
                    true
                }
                "https" -> {
                    val path = uri.path.orEmpty()
                    // Main-frame pages outside the in-app portal open externally, and the home
                    // page returns to the portal; subresources stay in the WebView.
                    @Suppress("ktlint:standard:wrapping")
                    if (request.isForMainFrame && !PortalLinks.opensInApp(path)) {
                        if (PortalLinks.isHome(path)) {
                            loadUrl(PORTAL_URL)
                        } else {
                            openExternal(uri)
                        }
                        true
                    } else {
                        false
                    }
                }
                else -> {
                    // Any scheme other than http or https on a Sydezo host is handed to another
                    // app.
                    openExternal(uri)
                    true
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Stops the swipe-refresh spinner when a page finishes, whether the load came from a
            // pull or from a reload.
            binding.swipeRefresh.isRefreshing = false
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            super.onReceivedError(view, request, error)
            // Errors on subresources are ignored; only a main-frame failure swaps the page for the
            // error panel.
            if (request.isForMainFrame) {
                binding.swipeRefresh.isRefreshing = false
                showError(true)
            }
        }
    }

    private inner class SydezoWebChromeClient : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            val origin = request.origin.toString().trimEnd('/')
            if (origin != PORTAL_ORIGIN) {
                request.deny()
                return
            }
            // Each Android permission appears only once, and only the missing ones are requested;
            // when none are missing, every resource is granted at once.
            val androidPermissions =
                request.resources.mapNotNull(::androidPermissionFor).distinct()
            val missing = androidPermissions.filter {
                ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                    PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                request.grant(request.resources)
            } else {
                // Parked for permissionLauncher, which grants or denies the request after the
                // dialog closes.
                pendingPermissionRequest = request
                permissionLauncher.launch(missing.toTypedArray())
            }
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // An earlier pending callback is answered with null first, so that request is closed
            // before the new one is stored.
            this@MainActivity.filePathCallback?.onReceiveValue(null)
            this@MainActivity.filePathCallback = filePathCallback
            return try {
                fileChooserLauncher.launch(fileChooserParams.createIntent())
                true
            } catch (_: ActivityNotFoundException) {
                // Returning false tells WebView the chooser was not shown, and the callback is
                // dropped.
                this@MainActivity.filePathCallback = null
                false
            }
        }
    }

    companion object {
        private const val PORTAL_URL = PortalLinks.DEFAULT_URL
        /**
         * Has no trailing slash; it is the allowed-origin rule for every listener and script, and
         * the value onPermissionRequest compares against.
         */
        private const val PORTAL_ORIGIN = "https://${PortalLinks.HOST}"
        /**
         * Bundle key under which onSaveInstanceState stores startupPermissionInFlight.
         */
        private const val STARTUP_PERMISSION_IN_FLIGHT = "startup_permission_in_flight"

        /**
         * Extra carrying the URL from a push notification.
         */
        const val EXTRA_PUSH_URL = "extra_push_url"
    }
}
