package ru.sydezo.app.web

/**
 * Сигнал для переподключения: только переход сети из непроверенной в проверенную.
 * Сама смена сети ничего не сигналит.
 */
class ReconnectPolicy {
    private var validated = false

    /** Смена сети: ещё не известно, проверена ли новая. */
    fun onNetworkChanged() {
        validated = false
    }

    /** Возвращает true на переходе «непроверенная сеть → проверенная». */
    fun onCapabilities(validatedNow: Boolean): Boolean {
        // Repeated validated reports return false; a network change or lost validation re-arms the
        // signal.
        val gained = validatedNow && !validated
        validated = validatedNow
        return gained
    }
}
