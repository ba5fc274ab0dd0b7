package ru.sydezo.app.push

/**
 * Pure gating decision: a push notification is posted only when the user
 * asked for push, the system allows notifications, and the event id
 * has not been seen yet.
 */
object NotificationGate {
    /**
     * All three must hold; a repeated event id blocks posting even when everything else allows it.
     */
    fun shouldPost(
        pushWanted: Boolean,
        notificationsEnabled: Boolean,
        alreadySeen: Boolean,
    ): Boolean = pushWanted && notificationsEnabled && !alreadySeen
}
