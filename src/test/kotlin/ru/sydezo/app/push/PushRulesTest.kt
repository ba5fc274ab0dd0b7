/*
 * Checks the push helpers' rules with literal inputs; the last test checks the forms that
 * PushPrefs writes to and reads from its shared preferences file.
 */
package ru.sydezo.app.push

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.sydezo.app.push.PushBridgeMessage.parseAction
import ru.sydezo.app.push.PushProvider.FCM
import ru.sydezo.app.push.PushProvider.RUSTORE
import ru.sydezo.app.push.PushRequestGate.isCurrent
import ru.sydezo.app.push.PushRequestGate.shouldDeliverToken

@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    @Test
    fun bridgeAction() {
        // Action names match regardless of case, spacing around the colon and extra keys are
        // allowed, and unknown or extended names give null.
        assertEquals(PushBridgeAction.SUBSCRIBE, parseAction("""{"action":"subscribe"}"""))
        assertEquals(PushBridgeAction.UNSUBSCRIBE, parseAction("""{"action" : "UnSubscribe"}"""))
        assertEquals(PushBridgeAction.STATUS, parseAction("""{"id":1,"action":"STATUS"}"""))
        assertEquals(PushBridgeAction.STARTUP_SUBSCRIBE, parseAction("""{"action":"startupSubscribe"}"""))
        assertEquals(PushBridgeAction.STARTUP_COMPLETE, parseAction("""{"action":"startupcomplete"}"""))
        assertNull(parseAction("""{"action":"reset"}"""))
        assertNull(parseAction("""{"action":"subscribe-all"}"""))
        assertNull(parseAction(null))
    }

    @Test
    fun providerSelection() {
        // A true first flag picks RuStore whatever the others are; otherwise FCM needs both
        // remaining flags true, and either one false gives no provider.
        assertEquals(RUSTORE, PushProviderSelector.select(true, true, true))
        assertEquals(FCM, PushProviderSelector.select(false, true, true))
        assertNull(PushProviderSelector.select(false, true, false))
        assertNull(PushProviderSelector.select(false, false, true))
    }

    @Test
    fun requestGate() {
        // isCurrent holds only with a true flag and equal numbers; shouldDeliverToken holds only
        // with a true flag and the same non-null provider on both sides.
        assertTrue(isCurrent(true, 3, 3))
        assertFalse(isCurrent(true, 4, 3))
        assertFalse(isCurrent(false, 3, 3))
        assertTrue(shouldDeliverToken(true, FCM, FCM))
        assertFalse(shouldDeliverToken(true, RUSTORE, FCM))
        assertFalse(shouldDeliverToken(true, null, FCM))
        assertFalse(shouldDeliverToken(false, FCM, FCM))
    }

    @Test
    fun config() {
        assertTrue(PushConfig.isRuStoreConfigured("42"))
        assertFalse(PushConfig.isRuStoreConfigured(""))
        assertTrue(PushConfig.isFirebaseConfigured("k", "a", "p", "s"))
        // Empties each of the four values in turn; any single empty value fails the check.
        for (i in 0..3) {
            val v = MutableList(4) { "x" }.also { it[i] = "" }
            assertFalse("empty #$i", PushConfig.isFirebaseConfigured(v[0], v[1], v[2], v[3]))
        }
    }

    @Test
    fun eventIdStoreBound() {
        // With room for three, marking a present id changes nothing and a new id is appended; past
        // the bound the oldest goes, so a, b, c plus d gives b, c, d. An earlier returned list is
        // not changed by later marks, and an oversized start list is cut too: 1, 2, 3 plus 4 with
        // room for two gives 3, 4.
        val store = EventIdStore(listOf("a", "b"), maxSize = 3)
        assertEquals(listOf("a", "b"), store.markSeen("a"))
        val snapshot = store.markSeen("c")
        assertEquals(listOf("b", "c", "d"), store.markSeen("d"))
        assertEquals(listOf("a", "b", "c"), snapshot)
        assertEquals(listOf("3", "4"), EventIdStore(listOf("1", "2", "3"), maxSize = 2).markSeen("4"))
    }

    @Test
    fun tokenRelay() {
        val relay = PushTokenRelay
        val got = mutableListOf<Pair<PushProvider, String>>()
        val collect = { p: PushProvider, t: String -> got += p to t }
        relay.detach() // publishes below overwrite any leftover token
        try {
            // Before any listener, only the latest publish is held and replayed on attach, so FCM
            // old is lost and RuStore new arrives. While a listener is attached, tokens pass
            // straight through, and a token already delivered is not replayed; one published after
            // detach waits for the next attach.
            relay.publish(FCM, "old")
            relay.publish(RUSTORE, "new")
            relay.attach(collect)
            relay.publish(FCM, "live")
            relay.detach()
            relay.attach(collect)
            relay.detach()
            relay.publish(FCM, "held")
            assertEquals(listOf(RUSTORE to "new", FCM to "live"), got)
            relay.attach(collect)
            assertEquals(FCM to "held", got.last())
        } finally {
            // The relay is a shared object, so the listener is removed even when an assert fails.
            relay.detach()
        }
    }

    @Test
    fun prefsStoredForms() {
        val context = RuntimeEnvironment.getApplication()
        val raw = context.getSharedPreferences("sydezo_push", Context.MODE_PRIVATE)
        val prefs = PushPrefs(context)
        assertEquals(emptyList<String>(), prefs.seenEventIds)
        assertNull(prefs.activeProvider)
        prefs.seenEventIds = listOf("e1", "e2")
        prefs.activeProvider = RUSTORE
        // Seen ids are stored as one comma-joined string and the provider as its lowercase name.
        assertEquals("e1,e2", raw.getString("seen_event_ids", null))
        assertEquals("rustore", raw.getString("active_provider", null))
        assertEquals(RUSTORE, prefs.activeProvider)
        // Reading skips empty segments, but the provider name must be lowercase, so "FCM" reads
        // back as null.
        raw.edit().putString("seen_event_ids", ",e1,,e2,").putString("active_provider", "FCM").commit()
        assertEquals(listOf("e1", "e2"), prefs.seenEventIds)
        assertNull(prefs.activeProvider)
        // Setting null removes the key rather than storing a blank.
        prefs.activeProvider = null
        assertFalse(raw.contains("active_provider"))
    }
}
