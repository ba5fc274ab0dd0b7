package ru.sydezo.app.link

import java.net.URI
import java.net.URISyntaxException

/**
 * Validation and detection of sydezo.ru links.
 */
object LinkValidator {
    private const val HOST = "sydezo.ru"

    /**
     * A sydezo.ru call or board link: portal paths `/p/{token}` and
     * `/portal#access={code}` only, on sydezo.ru or www.sydezo.ru, with an
     * optional explicit default port for the scheme (443 for https, 80 for
     * http). The scheme and host are matched case-insensitively.
     */
    private val ENTRY_LINK = Regex(
        """(?i:https://(?:www\.)?${HOST.replace(".", "\\.")}(?::443)?|http://(?:www\.)?${HOST.replace(".", "\\.")}(?::80)?)(/p/[A-Za-z0-9_-]+/?|/portal/?(?:#access=[A-Za-z0-9_-]+)?)""",
    )

    /** Trims and adds an https scheme when it is missing. */
    fun normalize(input: String): String {
        val trimmed = input.trim()
        return if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }

    /**
     * Accepts sydezo.ru and any subdomain under any scheme the input carries; scheme-less input
     * counts because parse adds https.
     */
    fun isValidSydezoLink(input: String?): Boolean {
        val uri = parse(input) ?: return false
        val host = uri.host?.lowercase() ?: return false
        return host == HOST || host.endsWith(".$HOST")
    }

    /**
     * Requires the caller's scheme to be https, on top of the host check, which does not check the
     * scheme.
     */
    fun isValidExternalLink(scheme: String?, url: String?): Boolean =
        scheme?.lowercase() == "https" && isValidSydezoLink(url)

    /**
     * Recognizes a sydezo.ru call or board link such as
     * https://sydezo.ru/p/{token} or https://sydezo.ru/portal#access={code}.
     * The whole trimmed input must match; anything else is not a recognized
     * link and yields null.
     *
     * Returns the matched path on `https://sydezo.ru`, whatever scheme, www
     * prefix or port the input had.
     */
    fun portalEntryLink(input: String?): String? {
        val trimmed = input?.trim() ?: return null
        val path = ENTRY_LINK.matchEntire(trimmed)?.groupValues?.get(1) ?: return null
        return "https://$HOST$path"
    }

    /**
     * The access token from a /p/{token} call link: the path segment right
     * after `p`, or null.
     */
    fun extractToken(input: String?): String? {
        val uri = parse(input) ?: return null
        val segments = uri.path?.trim('/')?.split("/") ?: return null
        val index = segments.indexOf("p")
        return segments.getOrNull(index + 1).takeIf { index != -1 && index + 1 < segments.size }
    }

    private fun parse(input: String?): URI? {
        if (input.isNullOrBlank()) return null
        return try {
            // Malformed input yields null instead of throwing.
            URI(normalize(input))
        } catch (_: URISyntaxException) {
            null
        }
    }
}
