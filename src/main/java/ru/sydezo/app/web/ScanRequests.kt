package ru.sydezo.app.web

import ru.sydezo.app.link.LinkValidator

/**
 * Единственный активный запрос сканирования: помнит, кому отвечать, и классифицирует
 * результат — ссылка входа на портал уходит на открытие, всё остальное —
 * обратно содержимым.
 */
class ScanRequests<R : Any> {
    private var requester: R? = null

    /** Начат ли запрос; false — запрос отклонён, предыдущий ещё не завершён. */
    fun begin(from: R): Boolean {
        if (requester != null) return false
        requester = from
        return true
    }

    /** Завершить запрос: кому отвечать и чем — найденная ссылка на портал или содержимое. */
    fun complete(contents: String?): Result<R> {
        val from = requester
        // Cleared before classifying, so a new scan can begin. Without a prior begin, replyTo is
        // null.
        requester = null
        val open = LinkValidator.portalEntryLink(contents)
        // At most one of text and open is non-null; both are null when the scan gave no contents.
        return Result(from, if (open != null) null else contents, open)
    }

    data class Result<T : Any>(val replyTo: T?, val text: String?, val open: String?)
}
