/*
 * Handles RuStore events the same way: a new token is relayed only while push is wanted, and each
 * message's data map is handed to NotificationPoster.
 */
package ru.sydezo.app.push

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class SydezoRuStoreMessagingService : RuStoreMessagingService() {
    override fun onNewToken(token: String) {
        if (PushPrefs(this).pushWanted) {
            PushTokenRelay.publish(PushProvider.RUSTORE, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        NotificationPoster(this).handle(message.data)
    }
}
