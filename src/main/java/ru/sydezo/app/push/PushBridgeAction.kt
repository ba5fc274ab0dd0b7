/*
 * The five actions that the portal's push bridge messages can request.
 */
package ru.sydezo.app.push

enum class PushBridgeAction { SUBSCRIBE, UNSUBSCRIBE, STATUS, STARTUP_SUBSCRIBE, STARTUP_COMPLETE }
