/*
 * Runs push subscription through subscribe, permission-result, unsubscribe and status calls, and
 * reports back through PushJsBridgeCallback: either a token with its provider name and
 * installation id, or a "denied" or "error" status. Each request takes a new number from
 * generation. Every asynchronous RuStore or Firebase callback checks that number, together with
 * the persisted pushWanted flag, before acting, so a later call cancels the work of earlier ones.
 * Provider choice runs through selectProviderAndFetchToken, then resolveProvider, then one fetch
 * method. The chosen provider is persisted in PushPrefs before its token is fetched, so that
 * deliverTokenIfWanted accepts that token.
 */
package ru.sydezo.app.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicInteger
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.pushclient.RuStorePushClient
import ru.sydezo.app.BuildConfig

class PushManager(
    private val context: Context,
    private val callback: PushJsBridgeCallback,
) {
    private val prefs = PushPrefs(context)

    // Bumped on every request; callbacks from older requests are ignored.
    private val generation = AtomicInteger(0)

    /**
     * Generation of a subscribe request that is waiting for the notification permission; it is
     * cleared when consumed, on unsubscribe, or when permission is already held.
     */
    @Volatile
    private var pendingPermissionGeneration: Int? = null

    val installationId: String
        get() = prefs.installationId

    /**
     * Below the SDK level at which NotificationPermissionPolicy requires a runtime grant,
     * notifications count as allowed without asking.
     */
    fun hasNotificationPermission(): Boolean {
        if (!NotificationPermissionPolicy.isRuntimePermissionRequired(Build.VERSION.SDK_INT)) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun onSubscribe() {
        // Set before any asynchronous step, because isCurrent rejects every callback while
        // pushWanted is false.
        prefs.pushWanted = true
        val requestGeneration = generation.incrementAndGet()
        // Without permission nothing is reported yet, and the request waits under its own
        // generation for onPermissionResult; for example, generation 3 becomes 4 and 4 is stored.
        if (!hasNotificationPermission()) {
            pendingPermissionGeneration = requestGeneration
            return
        }
        pendingPermissionGeneration = null
        selectProviderAndFetchToken(requestGeneration)
    }

    /**
     * Returns at once when no subscribe is waiting, so repeated or unrelated permission results do
     * nothing; a superseded generation is dropped without sending any status.
     */
    fun onPermissionResult() {
        val requestGeneration = pendingPermissionGeneration ?: return
        pendingPermissionGeneration = null
        if (!isCurrent(requestGeneration)) return
        if (hasNotificationPermission()) {
            selectProviderAndFetchToken(requestGeneration)
        } else {
            callback.receiveStatus("denied")
        }
    }

    /**
     * Bumping generation makes every in-flight availability check and token fetch discard its
     * result; no status is sent back.
     */
    fun onUnsubscribe() {
        prefs.pushWanted = false
        disableFcmAutoInit()
        generation.incrementAndGet()
        pendingPermissionGeneration = null
    }

    /**
     * Answers "denied" without touching providers when push is off or permission is missing;
     * otherwise it starts a new request, which also supersedes any older one still running.
     */
    fun onStatus() {
        if (!prefs.pushWanted || !hasNotificationPermission()) {
            disableFcmAutoInit()
            callback.receiveStatus("denied")
            return
        }
        selectProviderAndFetchToken(generation.incrementAndGet())
    }

    /**
     * Drops tokens from a provider other than the persisted active one, such as an FCM token
     * arriving after a switch to RuStore, and drops every token once push is no longer wanted.
     */
    fun deliverTokenIfWanted(provider: PushProvider, token: String) {
        if (!PushRequestGate.shouldDeliverToken(prefs.pushWanted, prefs.activeProvider, provider)
        ) {
            return
        }
        callback.receiveToken(
            token,
            provider.webName(),
            installationId,
        )
    }

    private fun isCurrent(requestGeneration: Int): Boolean {
        return PushRequestGate.isCurrent(
            prefs.pushWanted,
            generation.get(),
            requestGeneration,
        )
    }

    /**
     * Firebase settings and Play Services are read synchronously; only the RuStore availability
     * check is asynchronous, and it is skipped when no RuStore project id is configured.
     */
    private fun selectProviderAndFetchToken(requestGeneration: Int) {
        val fcmConfigured =
            PushConfig.isFirebaseConfigured(
                apiKey = BuildConfig.FIREBASE_API_KEY,
                appId = BuildConfig.FIREBASE_APP_ID,
                projectId = BuildConfig.FIREBASE_PROJECT_ID,
                senderId = BuildConfig.FIREBASE_SENDER_ID,
            )
        val playServicesAvailable =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS

        if (!PushConfig.isRuStoreConfigured(BuildConfig.RUSTORE_PROJECT_ID)) {
            resolveProvider(
                rustoreAvailable = false,
                fcmConfigured = fcmConfigured,
                playServicesAvailable = playServicesAvailable,
                requestGeneration = requestGeneration,
            )
            return
        }

        RuStorePushClient.checkPushAvailability()
            .addOnSuccessListener { result ->
                if (!isCurrent(requestGeneration)) return@addOnSuccessListener
                resolveProvider(
                    rustoreAvailable = result is FeatureAvailabilityResult.Available,
                    fcmConfigured = fcmConfigured,
                    playServicesAvailable = playServicesAvailable,
                    requestGeneration = requestGeneration,
                )
            }
            .addOnFailureListener {
                // A failed availability check counts as RuStore being unavailable, so FCM can
                // still be chosen.
                if (!isCurrent(requestGeneration)) return@addOnFailureListener
                resolveProvider(
                    rustoreAvailable = false,
                    fcmConfigured = fcmConfigured,
                    playServicesAvailable = playServicesAvailable,
                    requestGeneration = requestGeneration,
                )
            }
    }

    private fun resolveProvider(
        rustoreAvailable: Boolean,
        fcmConfigured: Boolean,
        playServicesAvailable: Boolean,
        requestGeneration: Int,
    ) {
        // Repeats the listeners' check so that every path, including the synchronous one, stops on
        // a superseded request.
        if (!isCurrent(requestGeneration)) return
        val provider =
            PushProviderSelector.select(
                rustoreAvailable = rustoreAvailable,
                fcmConfigured = fcmConfigured,
                playServicesAvailable = playServicesAvailable,
            )
        when (provider) {
            PushProvider.RUSTORE -> {
                // Firebase auto-init is turned off so that Firebase does not generate tokens on
                // its own while RuStore is in use.
                disableFcmAutoInit()
                // Persisted before fetching, since deliverTokenIfWanted only accepts tokens from
                // the stored provider.
                prefs.activeProvider = PushProvider.RUSTORE
                fetchRuStoreToken(requestGeneration)
            }

            PushProvider.FCM -> {
                prefs.activeProvider = PushProvider.FCM
                fetchFcmToken(requestGeneration)
            }

            // With no usable provider, an error is reported and the stored provider is left
            // unchanged.
            null -> callback.receiveStatus("error")
        }
    }

    private fun fetchRuStoreToken(requestGeneration: Int) {
        RuStorePushClient.getToken()
            .addOnSuccessListener { token ->
                if (isCurrent(requestGeneration)) {
                    deliverTokenIfWanted(PushProvider.RUSTORE, token)
                }
            }
            .addOnFailureListener {
                if (isCurrent(requestGeneration)) {
                    callback.receiveStatus("error")
                }
            }
    }

    private fun fetchFcmToken(requestGeneration: Int) {
        FirebaseMessaging.getInstance().run {
            // Auto-init is re-enabled only when FCM is picked; run returns the token task from the
            // same instance.
            setAutoInitEnabled(true)
            token
        }.addOnSuccessListener { token ->
                if (isCurrent(requestGeneration)) {
                    deliverTokenIfWanted(PushProvider.FCM, token)
                }
            }.addOnFailureListener {
                if (isCurrent(requestGeneration)) {
                    callback.receiveStatus("error")
                }
            }
    }

    /**
     * FirebaseMessaging is only touched when at least one FirebaseApp has been initialized.
     */
    private fun disableFcmAutoInit() {
        if (FirebaseApp.getApps(context).isNotEmpty()) {
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
        }
    }

    /**
     * These names match the lowercase values that PushPrefs stores and reads for activeProvider.
     */
    private fun PushProvider.webName(): String = when (this) {
        PushProvider.RUSTORE -> "rustore"
        PushProvider.FCM -> "fcm"
    }
}
