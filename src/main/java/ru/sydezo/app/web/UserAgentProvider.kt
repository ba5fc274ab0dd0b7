/*
 * Appends a fixed app marker to the default user-agent string.
 */
package ru.sydezo.app.web

object UserAgentProvider {
    const val SUFFIX = " SydezoApp/1.0 Android"

    fun build(defaultUserAgent: String): String = defaultUserAgent + SUFFIX
}
