/*
 * Reads the page's blob-download message into a MIME type and base64 payload, estimates the
 * decoded size without decoding it, and names the file from a date stamp the caller supplies.
 */
package ru.sydezo.app.download

import android.webkit.MimeTypeMap
import org.json.JSONException
import org.json.JSONObject

/** The SydezoBlobDownload message: the page's `{mime, data}`, with the blob as base64. */
object BlobDownloadMessage {
    /** The page script's own limit, 5 × 1024 × 1024 bytes. */
    private const val MAX_BYTES = 5242880L

    data class Parsed(val mimeType: String, val base64Data: String)

    /** null for anything but `{mime, data}` with data: bad JSON, no data, `{status: "too_large"}`. */
    fun parse(data: String?): Parsed? {
        if (data.isNullOrBlank()) return null
        val json = try {
            JSONObject(data)
        } catch (_: JSONException) {
            return null
        }
        val base64Data = json.optString("data")
        /**
         * optString gives "" for a missing key, so a missing or empty data field yields null,
         * while a missing mime is kept as "".
         */
        if (base64Data.isEmpty()) return null
        return Parsed(json.optString("mime"), base64Data)
    }

    /** Whether the decoded bytes would pass the limit, counted from the base64 length. */
    fun exceedsSizeLimit(base64Data: String): Boolean {
        val padding = base64Data.takeLast(2).count { it == '=' }
        // Four base64 characters make three bytes, less one per trailing '=': "QUI=" gives 4 / 4 ×
        // 3 − 1 = 2. Dividing by 4L keeps the arithmetic in Long.
        return base64Data.length / 4L * 3 - padding > MAX_BYTES
    }

    /** The date stamp with the MIME type's extension, or "bin" where none is known. */
    fun suggestFilename(mimeType: String, dateStamp: String): String {
        // Drops parameters and case, so "Application/PDF; q=1" is looked up as "application/pdf".
        val type = mimeType.substringBefore(';').trim().lowercase()
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "bin"
        return "$dateStamp.$extension"
    }
}
