/*
 * Maps a bridge message to a PushBridgeAction by pattern-matching the first "action" field instead
 * of parsing the JSON.
 */
package ru.sydezo.app.push

/**
 * Parser for the action of push bridge postMessage payloads.
 */
object PushBridgeMessage {
    private val ACTION_REGEX = Regex("\"action\"\\s*:\\s*\"([a-zA-Z]+)\"")

    fun parseAction(json: String?): PushBridgeAction? {
        val action = ACTION_REGEX.find(json.orEmpty())?.groupValues?.get(1) ?: return null
        // Matching ignores case, so "startupSubscribe" maps to STARTUP_SUBSCRIBE; unknown names or
        // a null message give null.
        return when (action.lowercase()) {
            "subscribe" -> PushBridgeAction.SUBSCRIBE
            "unsubscribe" -> PushBridgeAction.UNSUBSCRIBE
            "status" -> PushBridgeAction.STATUS
            "startupsubscribe" -> PushBridgeAction.STARTUP_SUBSCRIBE
            "startupcomplete" -> PushBridgeAction.STARTUP_COMPLETE
            else -> null
        }
    }
}
