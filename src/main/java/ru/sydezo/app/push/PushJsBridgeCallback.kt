package ru.sydezo.app.push

/** Callbacks delivering push token and status to the portal's push bridge. */
interface PushJsBridgeCallback {
    /**
     * Token, provider and installation id pass through as plain strings with no checks here.
     */
    fun receiveToken(token: String, provider: String, installationId: String)

    fun receiveStatus(status: String)
}
