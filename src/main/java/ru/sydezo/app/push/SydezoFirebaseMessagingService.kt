/*
 * Handles FCM events: a new token is forwarded through PushTokenRelay only while push is wanted,
 * and each message's data goes to NotificationPoster.
 */
package ru.sydezo.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SydezoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        if (PushPrefs(this).pushWanted) {
            PushTokenRelay.publish(PushProvider.FCM, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        NotificationPoster(this).handle(message.data)
    }
}
