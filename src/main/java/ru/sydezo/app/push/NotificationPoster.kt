/*
 * Turns a push data map into a system notification that reopens MainActivity at a checked portal
 * URL. handle reads the event id and asks NotificationGate, using the saved preferences, the
 * system notification switch and the seen-id store, before it builds and posts anything. The
 * seen-id list is written back to PushPrefs only after post returns true, so a delivery that
 * Android refuses can still be shown when the same event arrives again. The channel is created on
 * demand before each post.
 */
package ru.sydezo.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.sydezo.app.MainActivity
import ru.sydezo.app.R
import ru.sydezo.app.link.PortalLinks

/**
 * Shows incoming push data as system notifications. Gating is the pure
 * [NotificationGate]; dedup is persisted only for deliveries Android accepted.
 */
class NotificationPoster(private val context: Context) {
    private val prefs = PushPrefs(context)

    fun handle(data: Map<String, String>) {
        // Data without an eventId is dropped, because both deduplication and the notification id
        // depend on it.
        val eventId = data["eventId"] ?: return
        val store = EventIdStore(prefs.seenEventIds)
        val allowed = NotificationGate.shouldPost(
            pushWanted = prefs.pushWanted,
            notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            alreadySeen = store.hasSeen(eventId),
        )
        // && short-circuits, so URL resolution and post run only when the gate allows.
        val posted = allowed && post(
            eventId = eventId,
            title = data["title"],
            body = data["body"],
            targetUrl = PortalLinks.resolveNotificationUrl(data["url"]),
        )
        if (posted) {
            prefs.seenEventIds = store.markSeen(eventId)
        }
    }

    /** Returns true only when Android accepted the notification. */
    private fun post(eventId: String, title: String?, body: String?, targetUrl: String): Boolean {
        ensureChannel()
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra(MainActivity.EXTRA_PUSH_URL, targetUrl)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The event id's hash is used as both the request code and the notification id, so a
        // repeated id replaces the earlier notification and its intent instead of stacking.
        val pendingIntent = PendingIntent.getActivity(
            context,
            eventId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title ?: context.getString(R.string.app_name))
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        return try {
            NotificationManagerCompat.from(context).notify(eventId.hashCode(), notification)
            true
        } catch (_: SecurityException) {
            // Notification permission not granted.
            false
        }
    }

    private fun ensureChannel() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so later changes to its name or importance here
        // are not applied.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.push_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
    }

    companion object {
        const val CHANNEL_ID = "sydezo"
    }
}
