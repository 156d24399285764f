/*
 * Drives sign-in to Claude on the server through one observable `step` that the UI renders.
 * `start` pairs the phone first if no key is stored, otherwise it goes straight to login.
 * `pairByPush` requests a push and waits up to 45 s for `Pairing.state` to become non-null, then
 * calls `startLogin`. On "unauthorized", `startLogin` unpairs and re-pairs once. Otherwise it
 * shows the login page or reports a result. `sendCode` submits the confirmation code and turns the
 * reply into a final step.
 */
package ua.quanoren.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ua.quanoren.App
import ua.quanoren.pipeline.ClaudeApi
import ua.quanoren.pipeline.Pairing

/**
 * Вхід у Claude на сервері: за потреби спершу підключає телефон до сервера, потім запускає вхід
 * і або показує сторінку входу для введення коду, або одразу повідомляє результат.
 */
class ClaudeFlow(private val app: App, private val scope: CoroutineScope) {

    /**
     * Compose state, so every assignment below recomposes whatever reads it.
     */
    var step: Step by mutableStateOf(Step.Busy("Зачекайте…"))

    /**
     * Set on the first re-pair and never reset, so one instance allows only one
     * unauthorized→pair→login retry.
     */
    private var repaired = false

    fun start(): Job = scope.launch {
        if (Pairing.key(app) == null) pairByPush() else startLogin()
    }

    suspend fun pairByPush() {
        step = Step.Busy("Підключаю телефон до сервера…")
        val p = Pairing.requestPush(app)
        if (p.state != "sent") {
            step = Step.Done(false, p.detail.ifBlank { "Не вдалося підключити телефон" }, true)
            return
        }
        // Suspends until `Pairing.state` emits a non-null value; null here means 45 000 ms passed
        // first.
        val ok = withTimeoutOrNull(45_000) { Pairing.state.first { it != null } }
        if (ok == null) {
            step = Step.Done(false, "Сервер не надіслав ключ — спробуйте ще раз", true)
            return
        }
        startLogin()
    }

    suspend fun startLogin() {
        step = Step.Busy("Запускаю вхід на сервері… (до 40 с)")
        val d = ClaudeApi.login(app)
        when {
            d.state == "unauthorized" -> {
                // сервер не прийняв ключ — один раз підключаємо телефон заново
                Pairing.unpair(app)
                // A second "unauthorized" ends the loop here; `unpair` has already run.
                if (repaired) {
                    step = Step.Done(false, "Сервер не прийняв цей телефон — спробуйте пізніше", true)
                    return
                }
                repaired = true
                pairByPush()
            }
            // "awaiting_code" with a blank url falls through to `else`, giving `Done(false, …)`.
            d.state == "awaiting_code" && d.url.isNotBlank() -> step = Step.Web(d.url)
            else -> step = Step.Done(d.state == "ok", d.detail.ifBlank { "Не вдалося почати вхід" }, true)
        }
    }

    /** Надсилає код підтвердження на сервер; відповідь сервера стає станом. */
    fun sendCode(code: String): Job = scope.launch {
        step = Step.Busy("Передаю код на сервер… (до 60 с)")
        val d = ClaudeApi.code(app, code)
        // The third argument is true only when the state is not "ok".
        step = Step.Done(
            d.state == "ok",
            d.detail.ifBlank { if (d.state == "ok") "Авторизовано" else "Помилка входу" },
            d.state != "ok",
        )
    }
}
