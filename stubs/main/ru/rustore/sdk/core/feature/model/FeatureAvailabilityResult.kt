// Stand-in for RuStore's push SDK, which no registry here serves (see README).
package ru.rustore.sdk.core.feature.model

sealed class FeatureAvailabilityResult {
    object Available : FeatureAvailabilityResult()

    class Unavailable(val cause: Throwable) : FeatureAvailabilityResult()
}
