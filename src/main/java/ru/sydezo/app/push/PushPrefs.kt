/*
 * Persists push state in a private SharedPreferences file: the user's push choice, startup prompt
 * flags, a per-install id, seen event ids and the active provider. Every setter writes with apply,
 * so later reads see the new value at once while the disk write happens in the background.
 */
package ru.sydezo.app.push

import android.content.Context
import java.util.UUID

class PushPrefs(context: Context) {
    private val prefs =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var pushWanted: Boolean
        get() = prefs.getBoolean(KEY_PUSH_WANTED, false)
        set(value) = prefs.edit().putBoolean(KEY_PUSH_WANTED, value).apply()

    /**
     * True once pushWanted has been written at all, even as false, whereas pushWanted itself
     * defaults to false.
     */
    val hasPushChoice: Boolean
        get() = prefs.contains(KEY_PUSH_WANTED)

    var startupPromptAttempted: Boolean
        get() = prefs.getBoolean("startup_prompt_attempted", false)
        set(value) = prefs.edit().putBoolean("startup_prompt_attempted", value).apply()

    var startupSubscriptionPending: Boolean
        get() = prefs.getBoolean("startup_subscription_pending", false)
        set(value) = prefs.edit().putBoolean("startup_subscription_pending", value).apply()

    /**
     * Generated as a random UUID on the first read that finds none stored, then returned
     * unchanged.
     */
    val installationId: String
        get() {
            val existing = prefs.getString(KEY_INSTALLATION_ID, null)
            if (existing != null) return existing
            val created = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALLATION_ID, created).apply()
            return created
        }

    /**
     * Stored as one comma-joined string; empty pieces are filtered out, so an empty list saved as
     * "" reads back as an empty list.
     */
    var seenEventIds: List<String>
        get() = prefs.getString(KEY_SEEN_EVENT_IDS, null)
            ?.split(SEPARATOR)
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        set(ids) = prefs.edit()
            .putString(KEY_SEEN_EVENT_IDS, ids.joinToString(SEPARATOR))
            .apply()

    /**
     * The setter writes the enum name in lowercase, giving "fcm" or "rustore" for the getter; any
     * other stored value reads as null.
     */
    var activeProvider: PushProvider?
        get() = when (prefs.getString(KEY_ACTIVE_PROVIDER, null)) {
            "fcm" -> PushProvider.FCM
            "rustore" -> PushProvider.RUSTORE
            else -> null
        }
        set(value) = prefs.edit()
            .putString(KEY_ACTIVE_PROVIDER, value?.name?.lowercase())
            .apply()

    private companion object {
        const val PREFS_NAME = "sydezo_push"
        const val KEY_ACTIVE_PROVIDER = "active_provider"
        const val KEY_PUSH_WANTED = "push_wanted"
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_SEEN_EVENT_IDS = "seen_event_ids"
        const val SEPARATOR = ","
    }
}
