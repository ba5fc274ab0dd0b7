/*
 * Names the two push services a token can come from.
 */
package ru.sydezo.app.push

enum class PushProvider {
    FCM,
    RUSTORE,
}
