/*
 * Holds seen event ids seeded from a saved list; markSeen appends only new ids, evicts the oldest
 * beyond maxSize, and returns the list to persist.
 */
package ru.sydezo.app.push

/** Bounded FIFO deduplication of event ids. */
class EventIdStore(seen: List<String> = emptyList(), private val maxSize: Int = 100) {
    private val ids = ArrayDeque<String>(seen)

    fun hasSeen(eventId: String): Boolean = ids.contains(eventId)

    fun markSeen(eventId: String): List<String> {
        if (!ids.contains(eventId)) {
            ids.addLast(eventId)
            while (ids.size > maxSize) {
                ids.removeFirst()
            }
        }
        return ids.toList()
    }
}
