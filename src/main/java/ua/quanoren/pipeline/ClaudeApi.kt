package ua.quanoren.pipeline

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ua.quanoren.App

/**
 * Клієнт ендпоінтів Claude на сервері: /api/claude/login, /api/claude/code,
 * /api/claude/state та /api/ai/refresh.
 *
 * Авторизація — pairing-ключ, отриманий при спарюванні, у заголовку
 * Authorization: Bearer. Коди Claude не пишуться в лог — лише в тілі POST.
 *
 * Відповідь сервера — JSON {state, url, detail, session, key, device},
 * що розбирається в [Reply].
 */
object ClaudeApi {

    const val NETWORK = "network"
    const val NOT_PAIRED = "not_paired"
    const val UNAUTHORIZED = "unauthorized"

    /** Час останньої спроби автоспарювання; повтор не частіше ніж раз на 10 хв. */
    @Volatile
    private var autoPairAt: Long = 0L

    /**
     * Розібрана відповідь сервера в термінах AI-вкладки.
     *
     * [state] — стан із відповіді сервера або локальний: error, network, not_paired, unauthorized.
     */
    data class Reply(
        val state: String,
        val url: String = "",
        val detail: String = "",
        val session: String = "",
        val key: String = "",
        val device: String = "",
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Запустити вхід Claude (/api/claude/login); таймаут читання 90 с.
     */
    suspend fun login(app: App): Reply =
        call(app, "POST", "/api/claude/login", "{}", readTimeoutMs = 90_000)

    /**
     * Передати код на /api/claude/code. [code] надсилається лиш у
     * тілі JSON — у лог НЕ пишеться.
     */
    suspend fun code(app: App, code: String): Reply {
        val body = buildJsonObject { put("code", code.trim()) }.toString()
        return call(app, "POST", "/api/claude/code", body, readTimeoutMs = 120_000)
    }

    /**
     * «Відновити»: виклик /api/ai/refresh. Якщо сервер відповів unauthorized,
     * локальний ключ скидається. Для unauthorized і not_paired — не частіше
     * ніж раз на 10 хв — просимо сервер надіслати push для спарювання,
     * чекаємо ключ до 30 с і повторюємо виклик.
     */
    suspend fun aiRefresh(app: App): Reply {
        val reply = refreshCall(app)
        if (reply.state != UNAUTHORIZED && reply.state != NOT_PAIRED) return reply
        if (reply.state == UNAUTHORIZED) Pairing.unpair(app)
        if (System.currentTimeMillis() - autoPairAt < 600_000L) {
            return Reply(NOT_PAIRED, detail = "Телефон не підключено до сервера ШІ — спробуйте пізніше")
        }
        autoPairAt = System.currentTimeMillis()
        val push = Pairing.requestPush(app)
        if (push.state != "sent") {
            return Reply(NOT_PAIRED, detail = push.detail.ifBlank { "Не вдалося підключити телефон до сервера" })
        }
        val paired = withTimeoutOrNull(30_000L) { Pairing.state.first { it != null } } != null
        if (!paired) {
            return Reply(NOT_PAIRED, detail = "Сервер не надіслав ключ — спробуйте ще раз")
        }
        return refreshCall(app)
    }

    private suspend fun refreshCall(app: App): Reply =
        call(app, "POST", "/api/ai/refresh", "{}", readTimeoutMs = 20_000)

    /**
     * Опитати стан Claude ([Reply.state]); лише GET, без запису.
     */
    suspend fun state(app: App): Reply =
        call(app, "GET", "/api/claude/state", null, readTimeoutMs = 20_000)

    /**
     * Загальний POST-виклик API сервера. [auth] вирішує, чи потрібен
     * pairing-ключ. Відповідь розбирається в [Reply].
     */
    suspend fun post(app: App, path: String, body: String?, auth: Boolean): Reply =
        call(app, "POST", path, body, readTimeoutMs = 30_000, auth = auth)

    // ── внутрішнє ────────────────────────────────────────────────────────

    private suspend fun call(
        app: App,
        method: String,
        path: String,
        body: String?,
        readTimeoutMs: Int,
        auth: Boolean = true,
    ): Reply = withContext(Dispatchers.IO) {
        // Без auth ключ не потрібен. З auth без ключа нема що слати.
        val token =
            if (auth) Pairing.key(app)
                ?: return@withContext Reply(NOT_PAIRED, detail = "Пристрій не під'єднано")
            else null
        val base = app.prefs.serverUrl.trim().trimEnd('/')
        try {
            val conn = (URL("$base$path").openConnection() as HttpURLConnection).also { ClientInfo.apply(it) }
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = readTimeoutMs
                conn.setRequestProperty("Accept", "application/json")
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                if (auth && (code == 401 || code == 403)) {
                    return@withContext Reply(UNAUTHORIZED, detail = "Пристрій не під'єднано")
                }
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                val obj = runCatching { json.parseToJsonElement(raw.orEmpty()) as JsonObject }.getOrNull()
                    ?: return@withContext Reply("error", detail = "HTTP $code")
                Reply(
                    state = obj.field("state").ifEmpty { "error" },
                    url = obj.field("url"),
                    detail = cleanDetail(obj.field("detail")),
                    session = obj.field("session"),
                    key = obj.field("key"),
                    device = obj.field("device"),
                )
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Reply(NETWORK, detail = "Сервер недоступний: " + (e.message ?: e.javaClass.simpleName))
        }
    }

    private fun JsonObject.field(name: String): String =
        (this[name] as? JsonPrimitive)?.content.orEmpty()

    /** Службова дописка «Запустіть: …» не має бути у видимому детали. */
    fun cleanDetail(s: String): String {
        val head = s.substringBefore("Запустіть:").trim().trimEnd('.')
        return if (head.isNotEmpty() && s.contains("Запустіть:")) "$head." else head
    }
}
