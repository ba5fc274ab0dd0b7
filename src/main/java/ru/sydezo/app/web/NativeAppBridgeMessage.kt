package ru.sydezo.app.web

import org.json.JSONException
import org.json.JSONObject

/** Wire-codec нативного моста: сообщение `{t, r}` между страницей портала и нативным слоем. */
object NativeAppBridgeMessage {

    /** null — сообщение не разобралось в JSON либо требует неизвестный вид ответа. */
    fun parseRequest(json: String?): NativeAppRequest? {
        if (json.isNullOrBlank()) return null
        // A missing "t" matches no kind, so the result is null.
        val kind = try {
            JSONObject(json).optString("t")
        } catch (_: JSONException) {
            return null
        }
        return NativeAppRequest.entries.firstOrNull { it.kind == kind }
    }

    fun successResponse(request: NativeAppRequest, text: String): String = response(request, "text", text)

    fun errorResponse(request: NativeAppRequest, error: String): String = response(request, "error", error)

    /**
     * "t" echoes the request kind so the page can route the reply; "r" holds exactly one of text
     * or error.
     */
    private fun response(request: NativeAppRequest, key: String, value: String): String =
        JSONObject()
            .put("t", request.kind)
            .put("r", JSONObject().put(key, value))
            .toString()
}
