package ru.sydezo.app.web

/** Запросы нативного моста `window.SydezoNativeApp`; `kind` — значение поля "t" в wire-сообщении. */
enum class NativeAppRequest(val kind: String) {
    /**
     * Each kind must equal the string the document script sends as t.
     */
    SCAN_QR("scanQR"),
    READ_CLIPBOARD("readClipboard"),
}
