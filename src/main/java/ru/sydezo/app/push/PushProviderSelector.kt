/*
 * Picks RuStore whenever it is available, otherwise FCM only if it is configured and Play Services
 * work, otherwise null.
 */
package ru.sydezo.app.push

object PushProviderSelector {
    fun select(
        rustoreAvailable: Boolean,
        fcmConfigured: Boolean,
        playServicesAvailable: Boolean,
    ): PushProvider? = when {
        rustoreAvailable -> PushProvider.RUSTORE
        fcmConfigured && playServicesAvailable -> PushProvider.FCM
        else -> null
    }
}
