// Stand-in for RuStore's push SDK, which no registry here serves (see README). It stands in for the
// RuStore app and its push server: there is no RuStore app on this device, so push is unavailable and
// no token is ever made up.
package ru.rustore.sdk.pushclient

import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task

object RuStorePushClient {
    private fun notInstalled() = IllegalStateException("RuStore is not installed on this device")

    fun checkPushAvailability(): Task<FeatureAvailabilityResult> =
        Task(Result.success(FeatureAvailabilityResult.Unavailable(notInstalled())))

    fun getToken(): Task<String> = Task(Result.failure(notInstalled()))
}
