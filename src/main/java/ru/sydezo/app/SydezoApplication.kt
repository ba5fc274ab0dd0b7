/*
 * Starts the default FirebaseApp when the process starts, from four build-config values, and only
 * when PushConfig finds all four set; if any is empty, the process runs with no default
 * FirebaseApp.
 */
package ru.sydezo.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import ru.sydezo.app.push.PushConfig

open class SydezoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This build has no google-services resources, so nothing else starts the default
        // FirebaseApp that FirebaseMessaging needs.
        if (PushConfig.isFirebaseConfigured(
                apiKey = BuildConfig.FIREBASE_API_KEY,
                appId = BuildConfig.FIREBASE_APP_ID,
                projectId = BuildConfig.FIREBASE_PROJECT_ID,
                senderId = BuildConfig.FIREBASE_SENDER_ID,
            )
        ) {
            // The options take the same four values that were just checked, so a FirebaseApp is
            // never built from a partial set.
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApiKey(BuildConfig.FIREBASE_API_KEY)
                    .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                    .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
                    .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
                    .build(),
            )
        }
    }
}
