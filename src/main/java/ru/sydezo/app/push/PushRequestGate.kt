/*
 * A callback is current only while push is wanted and its generation is still the latest; a token
 * passes only if it comes from the active provider.
 */
package ru.sydezo.app.push

object PushRequestGate {
    fun isCurrent(
        pushWanted: Boolean,
        currentGeneration: Int,
        requestGeneration: Int,
    ): Boolean {
        return pushWanted && currentGeneration == requestGeneration
    }

    fun shouldDeliverToken(
        pushWanted: Boolean,
        activeProvider: PushProvider?,
        incomingProvider: PushProvider,
    ): Boolean {
        return pushWanted && activeProvider == incomingProvider
    }
}
