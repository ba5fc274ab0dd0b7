package ru.sydezo.app.push

/**
 * Pure checks: which push providers are configured in this build.
 * An empty value means the provider is not configured.
 */
object PushConfig {
    fun isRuStoreConfigured(projectId: String): Boolean = projectId.isNotEmpty()

    /**
     * All four values are required; any single empty one means Firebase is not configured.
     */
    fun isFirebaseConfigured(
        apiKey: String,
        appId: String,
        projectId: String,
        senderId: String,
    ): Boolean =
        apiKey.isNotEmpty() &&
            appId.isNotEmpty() &&
            projectId.isNotEmpty() &&
            senderId.isNotEmpty()
}
