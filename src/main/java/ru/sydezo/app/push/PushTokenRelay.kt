/*
 * Holds a token published by a messaging service until a listener attaches; only the newest
 * undelivered token is kept, and all methods lock the object.
 */
package ru.sydezo.app.push

object PushTokenRelay {
    private var listener: ((PushProvider, String) -> Unit)? = null
    private var pending: Pair<PushProvider, String>? = null

    @Synchronized
    fun publish(provider: PushProvider, token: String) {
        // With no listener attached, the token is parked, replacing any earlier one.
        listener?.invoke(provider, token) ?: run {
            pending = provider to token
        }
    }

    @Synchronized
    fun attach(listener: (PushProvider, String) -> Unit) {
        this.listener = listener
        pending?.let { listener(it.first, it.second) }
        pending = null
    }

    @Synchronized
    fun detach() {
        listener = null
    }
}
