package ru.sydezo.app.link

import java.net.URI
import java.net.URISyntaxException

/**
 * Answers to the portal navigation questions of the shell, as pure policy
 * decisions over plain values.
 */
object PortalLinks {
    const val HOST = "sydezo.ru"
    const val DEFAULT_URL = "https://$HOST/portal"

    /**
     * Matched as plain prefixes after lowercasing, so "/portal" also matches "/portals" and
     * "/call" matches "/callback".
     */
    private val IN_APP_PATH_PREFIXES = listOf(
        "/portal",
        "/p/",
        "/call",
        "/board",
        "/api/",
        "/privacy",
        "/consent",
        "/terms",
        "/offer",
    )

    /** sydezo.ru and its subdomains. */
    fun isSydezoHost(host: String?): Boolean {
        val normalized = host?.lowercase() ?: return false
        return normalized == HOST || normalized.endsWith(".$HOST")
    }

    /** Whether the path starts with one of the in-app portal prefixes. */
    fun opensInApp(path: String): Boolean {
        val normalized = path.lowercase()
        return IN_APP_PATH_PREFIXES.any { normalized.startsWith(it) }
    }

    /** The root path: empty or `/`. */
    fun isHome(path: String): Boolean = path.isEmpty() || path == "/"

    /** Exactly the portal origin: https on sydezo.ru with the default or explicit 443 port. */
    fun isExactPortalOrigin(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return false
        }
        // Port -1 means no port was given; www and other subdomains fail here, unlike
        // isSydezoHost.
        return uri.scheme?.lowercase() == "https" &&
            uri.host?.lowercase() == HOST &&
            (uri.port == -1 || uri.port == 443)
    }

    /**
     * Relative paths resolve against the portal origin; absolute URLs are
     * kept only when they are https on a sydezo.ru host. Everything else
     * falls back to the portal URL.
     */
    fun resolveNotificationUrl(raw: String?): String {
        if (raw.isNullOrBlank()) return DEFAULT_URL
        if (raw.startsWith("/")) return "https://$HOST$raw"
        val uri = try {
            URI(raw)
        } catch (_: URISyntaxException) {
            return DEFAULT_URL
        }
        val safe = uri.scheme?.lowercase() == "https" && isSydezoHost(uri.host)
        // The raw string is returned as given, not rebuilt from the parsed URI.
        return if (safe) raw else DEFAULT_URL
    }
}
