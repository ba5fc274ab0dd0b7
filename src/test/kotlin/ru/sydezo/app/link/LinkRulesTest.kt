/*
 * Checks the link rules of LinkValidator and PortalLinks against literal strings: the normalised
 * form an accepted link takes, and the near misses each rule must reject.
 */
package ru.sydezo.app.link

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.sydezo.app.link.LinkValidator.extractToken
import ru.sydezo.app.link.LinkValidator.isValidExternalLink
import ru.sydezo.app.link.LinkValidator.portalEntryLink
import ru.sydezo.app.link.PortalLinks.isExactPortalOrigin
import ru.sydezo.app.link.PortalLinks.isSydezoHost
import ru.sydezo.app.link.PortalLinks.opensInApp
import ru.sydezo.app.link.PortalLinks.resolveNotificationUrl

class LinkRulesTest {
    @Test
    fun portalEntryLinkForms() {
        // Whitespace is trimmed, scheme and host are lowercased, www and the default port are
        // dropped and http is raised to https; the token keeps its case.
        assertEquals("https://sydezo.ru/p/Ab_1-z", portalEntryLink(" HTTP://WWW.Sydezo.RU:80/p/Ab_1-z\n"))
        assertEquals("https://sydezo.ru/p/t/", portalEntryLink("https://www.sydezo.ru:443/p/t/"))
        assertEquals("https://sydezo.ru/portal#access=c0de", portalEntryLink("https://sydezo.ru/portal#access=c0de"))
        assertEquals("https://sydezo.ru/portal/", portalEntryLink("https://sydezo.ru/portal/"))
        // Rejected cases: no scheme, a port that is not the scheme's default, another subdomain, a
        // host that merely starts with the site name, an empty token or access code, and other
        // paths.
        listOf(
            null, "sydezo.ru/p/t", "https://sydezo.ru:80/p/t", "https://m.sydezo.ru/p/t",
            "https://sydezo.ru.evil.com/p/t", "https://sydezo.ru/p/", "https://sydezo.ru/portal#access=",
            "https://sydezo.ru/board/1",
        ).forEach { assertNull(it, portalEntryLink(it)) }
    }

    @Test
    fun externalLinkNeedsHttps() {
        assertTrue(isValidExternalLink("HTTPS", "https://www.sydezo.ru/p/t"))
        assertFalse(isValidExternalLink("http", "http://sydezo.ru/p/t"))
        assertFalse(isValidExternalLink(null, "https://sydezo.ru/p/t"))
        assertFalse(isValidExternalLink("https", "https://evilsydezo.ru/p/t"))
    }

    @Test
    fun extractTokenAfterP() {
        // The token is the path segment after /p/, and it is found even without a scheme.
        assertEquals("abc", extractToken("sydezo.ru/x/p/abc/more"))
        assertNull(extractToken("https://sydezo.ru/p"))
        assertNull(extractToken("https://sydezo.ru/portal"))
        // A broken percent escape yields null rather than the raw text.
        assertNull(extractToken("https://sydezo.ru/p/%zz"))
        assertNull(extractToken(" "))
    }

    @Test
    fun sydezoHostLookAlikes() {
        assertTrue(isSydezoHost("SYDEZO.ru"))
        assertTrue(isSydezoHost("www.sydezo.ru"))
        assertFalse(isSydezoHost("evilsydezo.ru"))
        assertFalse(isSydezoHost("sydezo.ru.evil.com"))
        assertFalse(isSydezoHost(null))
    }

    @Test
    fun opensInAppPrefixes() {
        // Prefixes match regardless of case, but a bare /p is not enough.
        assertTrue(opensInApp("/P/abc"))
        assertFalse(opensInApp("/p"))
    }

    @Test
    fun exactPortalOrigin() {
        assertTrue(isExactPortalOrigin("https://sydezo.ru/portal"))
        // Case and an explicit 443 are ignored; another port, www, http or a URL that does not
        // parse all fail.
        assertTrue(isExactPortalOrigin("HTTPS://SYDEZO.RU:443/x"))
        assertFalse(isExactPortalOrigin("https://sydezo.ru:8443/"))
        assertFalse(isExactPortalOrigin("https://www.sydezo.ru/"))
        assertFalse(isExactPortalOrigin("http://sydezo.ru/"))
        assertFalse(isExactPortalOrigin("https://sydezo.ru/a b"))
        assertFalse(isExactPortalOrigin(""))
    }

    @Test
    fun notificationUrlTargets() {
        val home = PortalLinks.DEFAULT_URL
        assertEquals(home, resolveNotificationUrl(null))
        assertEquals("https://sydezo.ru/p/t?x=1", resolveNotificationUrl("/p/t?x=1"))
        // A site URL over https, www included, is kept as given, and a path is joined to the
        // portal host; anything else falls back to the home URL.
        assertEquals("https://www.sydezo.ru/board/1", resolveNotificationUrl("https://www.sydezo.ru/board/1"))
        assertEquals(home, resolveNotificationUrl("http://sydezo.ru/board/1"))
        assertEquals(home, resolveNotificationUrl("https://sydezo.ru.evil.com/"))
        assertEquals(home, resolveNotificationUrl("portal/x"))
        assertEquals(home, resolveNotificationUrl("https://sydezo.ru/a b"))
    }
}
