package ua.quanoren.pipeline

import android.util.Log
import ua.quanoren.App
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Pull-синхронизация с сервером: health, `GET /api/messages?since=…`
 * страницами, каналы, зоны оповещений и последний AI-статус.
 *
 * Начало следующего окна pull хранится в prefs (backfillSince).
 */
object ServerApi {
    /** Окно первого pull, пока [backfillSince] ещё не задан. */
    private const val FIRST_WINDOW_MS = 60 * 60_000L
    /** Перехлёст при сдвиге [backfillSince] вперёд. */
    private const val OVERLAP_MS = 60_000L
    /** Размер страницы /api/messages. */
    private const val PAGE = 500
    /** Защитный потолок: ~20k сообщений за одну синхронизацию. */
    private const val MAX_PAGES = 40

    /** Состояние последней синхронизации. */
    val state = MutableStateFlow(SyncState())
    data class SyncState(
        val lastOkAt: Long = 0L,
        val lastError: String? = null,
        val lastCount: Int = 0,
        val lastAdded: Int = 0,
    )

    // Одна синхронизация за раз.
    private val mutex = Mutex()

    private val json = Json { ignoreUnknownKeys = true }
    private fun base(app: App): String = app.prefs.serverUrl.trim().trimEnd('/')

    /**
     * Принимает от сервера запрос resync: сдвигает backfillSince назад
     * к [value]. Каждое значение обрабатывается один раз.
     *
     * @return true, если значение взято в работу. Невалидный/уже виденный
     *         ts даёт false: бэкфилл не трогаем.
     */
    fun acceptResync(app: App, value: String): Boolean {
        // A non-numeric value is rejected before it is recorded, so it never blocks a later valid
        // request.
        val s = value.toLongOrNull() ?: return false
        // The value is recorded before the window moves, so a repeated request with the same
        // string returns false even after a restart.
        if (value == app.prefs.resyncHandled) return false
        app.prefs.resyncHandled = value
        val prev = app.prefs.backfillSince
        // Resync may only move the window back: with backfillSince 5000 and a request for 3000 the
        // result is 3000, and a request for 9000 keeps 5000.
        app.prefs.backfillSince = if (prev > 0) min(prev, s) else s
        Log.i("QuanoRen", "server resync since $s")
        return true
    }

    /**
     * Ручная перезагрузка: бэкфилл за последние [windowMs].
     */
    suspend fun reload(app: App, windowMs: Long = 24 * 60 * 60_000L): Int? {
        // The window start is written before sync, so a failed sync still leaves it in prefs for
        // the next pull.
        app.prefs.backfillSince = System.currentTimeMillis() - windowMs
        return sync(app, 0L)
    }

    /**
     * Полная синхронизация: health, бэкфилл сообщений начиная с
     * backfillSince, привязка каналов, зоны и AI-статус. null — если сервер
     * не настроен или ответил ошибкой (лог + [state].lastError).
     * [insertAfter] передаётся в Pipeline при приёме сообщений; без него
     * берётся момент установки.
     */
    suspend fun sync(app: App, insertAfter: Long? = null): Int? = withContext(Dispatchers.IO) { mutex.withLock {
        val base = base(app)
        // An empty or blank server URL skips the network and leaves state unchanged.
        if (base.isEmpty()) return@withContext null
        try {
            // Статусы сервера.
            val health = json.parseToJsonElement(get("$base/api/health")) as JsonObject
            app.pipeline.ingestServer(ServerProtocol.toDataMap(health) + ("type" to "status"))

            val now = System.currentTimeMillis()
            // Начало окна: сохранённый backfillSince или последний час.
            val base0 = app.prefs.backfillSince.takeIf { it > 0 }
                ?: (now - FIRST_WINDOW_MS)
            // Explicit 0 from reload passes every timestamp to Pipeline; only null falls back to
            // installedAt.
            val after = insertAfter ?: app.prefs.installedAt
            var cursor = base0
            // maxTs starts at the window start, so an empty first page leaves the next window at
            // base0 rather than moving back by OVERLAP_MS.
            var maxTs = base0
            var total = 0
            var added = 0
            for (page in 0 until MAX_PAGES) {
                val from = cursor
                val arr = json.parseToJsonElement(
                    get("$base/api/messages?since=$from&limit=$PAGE")
                ) as JsonArray
                for (el in arr) {
                    val obj = el as? JsonObject ?: continue
                    val event = ServerProtocol.toDataMap(obj)
                    // type по умолчанию — message.
                    if (app.pipeline.ingestServer(
                            event + ("type" to (event["type"] ?: "message")),
                            insertAfter = after,
                        )) added++
                    event["ts"]?.toLongOrNull()?.takeIf { it > maxTs }?.let { maxTs = it }
                }
                total += arr.size
                // A full page whose newest ts did not pass the page start would refetch the same
                // rows forever, so stop when maxTs has not moved beyond from.
                if (arr.size < PAGE || maxTs <= from) break // страничек больше нет
                // Restarting one millisecond before the newest ts keeps later rows that share that
                // timestamp; rows seen again are repeated on the next page and counted in total
                // again.
                cursor = maxTs - 1 // следующая страница — с последнего ts
            }

            // Привязки каналов.
            channelsInternal(base)?.let { ChannelLinks.update(app, it) }
            // Зоны оповещений.
            Areas.refresh(app)
            // AI-статус необязателен: его ошибка только логируется и не
            // роняет синхронизацию.
            runCatching {
                val homeId = Home.current.value.id
                val latest = json.parseToJsonElement(get("$base/api/ai/latest?home=$homeId")) as JsonObject
                app.pipeline.ingestServer(ServerProtocol.toDataMap(latest) + ("type" to "ai"))
            }.onFailure { e: Throwable ->
                Log.i("QuanoRen", "api ai/latest: ${e.message}")
            }

            // Окно следующего pull — только вперёд, с перехлёстом OVERLAP_MS. A resync or reload
            // that moved the window while this sync ran is kept for the next pull.
            if (app.prefs.backfillSince.let { it <= 0 || it == base0 })
                app.prefs.backfillSince = maxOf(base0, maxTs - OVERLAP_MS)
            // A successful sync replaces the whole state, clearing any earlier lastError.
            state.value = SyncState(lastOkAt = System.currentTimeMillis(), lastCount = total, lastAdded = added)
            Log.i("QuanoRen", "api sync: $total messages ($added new) since $base0")
            total
        } catch (e: Exception) {
            Log.w("QuanoRen", "api sync failed: $base", e)
            // backfillSince не трогаем: следующий pull начнёт с того же окна.
            state.value = state.value.copy(lastError = e.message ?: e.javaClass.simpleName)
            null
        }
    } }

    /** Все каналы сервера (GET /api/channels); обновляет ChannelLinks.
     *  null — сервер не настроен или каналы недоступны. Сеть — на
     *  Dispatchers.IO. */
    suspend fun channels(app: App): List<ServerChannel>? = withContext(Dispatchers.IO) {
        val base = base(app)
        if (base.isEmpty()) return@withContext null
        channelsInternal(base)?.also { ChannelLinks.update(app, it) }
    }

    private fun channelsInternal(base: String): List<ServerChannel>? = try {
        // Any failure, including a non-array body, yields null here, so sync carries on without
        // updating channel links.
        val arr = json.parseToJsonElement(get("$base/api/channels")) as JsonArray
        arr.mapNotNull { el ->
            val m = ServerProtocol.toDataMap(el as? JsonObject ?: return@mapNotNull null)
            ServerChannel(
                id = m["id"].orEmpty(),
                name = m["name"].orEmpty(),
                username = m["username"].orEmpty(),
                link = m["link"].orEmpty(),
                lastTs = m["last_ts"]?.toLongOrNull(),
                ok = m["ok"] != "false",
            )
        }
    } catch (e: Throwable) {
        Log.w("QuanoRen", "api channels failed", e)
        null
    }

    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply { ClientInfo.apply(this) }
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            // Any status other than 200 throws, so callers never parse an error body.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            // The body is read fully into memory; at PAGE rows this bounds one response.
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Disconnect runs on both success and failure, including the non-200 throw.
            conn.disconnect()
        }
    }
}
