/*
 * Reports whether an SDK level of 33 or above requires runtime notification permission.
 */
package ru.sydezo.app.push

object NotificationPermissionPolicy {
    private const val FIRST_REQUIRED_SDK_INT = 33

    fun isRuntimePermissionRequired(sdkInt: Int): Boolean = sdkInt >= FIRST_REQUIRED_SDK_INT
}
