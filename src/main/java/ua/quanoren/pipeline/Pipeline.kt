package ua.quanoren.pipeline

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import ua.quanoren.App
import ua.quanoren.alarm.AlarmController
import ua.quanoren.alarm.Notifications
import ua.quanoren.analyzer.AnalysisResult
import ua.quanoren.analyzer.Flags
import ua.quanoren.analyzer.Level
import ua.quanoren.analyzer.PlaceHit
import ua.quanoren.analyzer.TextSpan
import ua.quanoren.data.MessageEntity

/**
 * Pipeline: принимает пуши сервера, сливает серверный разбор с локальными строками
 * и решает, поднимать ли тревогу.
 */
class Pipeline(private val app: App) {
    // Чтобы два результата не редактировали одну строку одновременно
    private val mutex = Mutex()

    // Время последнего оповещения по ключу "уровень:цели"
    private val lastAlert = HashMap<String, Long>()

    companion object {
        const val TAG = "QuanoRen"
        const val TEST_CHANNEL = "Це Ірпінь, Гріша"
        const val TEST_TEXT = "Озера - Гостомель, дуже низько - 500 м"
        // Окно поиска локальной строки-тезки вокруг времени серверного сообщения.
        private const val DEDUP_WINDOW_MS = 120_000L
        // Свежесть: пуши сообщений старше - это ретрансляция, не тревога.
        private const val FRESH_MS = 5 * 60_000L
        private const val ALERT_COOLDOWN_MS = 180_000L
    }

    // Тестовая тревога: эмулируем критическое сообщение в телеграме
    suspend fun testAlarm(): MessageEntity = withContext(Dispatchers.IO) {
        val analysis = AnalysisResult(
            level = Level.CRITICAL,
            places = listOf(
                PlaceHit(
                    id = "hostomel",
                    name = "Гостомель",
                    lat = 50.5690, lon = 30.2650,
                    zone = "home", distKm = 0.0,
                    role = "at", severity = "danger",
                ),
            ),
            flags = Flags(descending = true, altitudeM = 500),
            kind = "threat",
            spans = listOf(TextSpan(start = 8, end = 17, id = "hostomel")),
        )
        val now = System.currentTimeMillis()
        val msg = MessageEntity(
            channel = TEST_CHANNEL, text = TEST_TEXT,
            ts = now, receivedAt = now,
            level = analysis.level.name, analysisJson = encode(analysis),
            source = "test",
        )
        val id = app.db.messages().insert(msg)
        val finalMsg = msg.copy(id = id)
        alert(finalMsg, analysis, true)
        finalMsg
    }

    // Разбор пуша от сервера по типу; true, если сообщение добавлено новой строкой
    suspend fun ingestServer(
        data: Map<String, String>,
        alert: Boolean = true,
        insertAfter: Long = 0L,
    ): Boolean = withContext(Dispatchers.IO) {
        when (ServerProtocol.type(data)) {
            // ai - служебный пуш, не сообщение
            "ai" -> { AiState.ingest(app, data); false }
            // status - состояние сервера
            "status" -> {
                val s = ServerProtocol.parseStatus(data)
                Log.i(TAG, "server status: ${s.telegram} ${s.detail}")
                ServerState.update(app, s)
                // Сервер предлагает пересинхронизацию - догоняем пропущенное
                if (ServerApi.acceptResync(app, s.resyncSince)) {
                    // Sync runs in the app scope so the push handler returns without waiting for
                    // it.
                    app.appScope.launch { ServerApi.sync(app) }
                }
                false
            }
            "pair" -> { Pairing.onPushKey(app, data); false }
            // message -> дальше
            "message" -> {
                // любое сообщение - свежий признак жизни сервера
                ServerState.touch(app)
                // Версия правил пришла с сервером - запоминаем, если изменилась.
                data["rules_version"]?.takeIf { it.isNotBlank() }?.let {
                    // The version is written only when it changes; blank values are ignored.
                    if (it != app.prefs.rulesVersion) app.prefs.rulesVersion = it
                }
                val sm = ServerProtocol.parseMessage(data) ?: return@withContext false
                val a = sm.analysis
                // Новости и сообщения не по региону не сохраняем и не тревожим.
                if (a.kind == "news" || a.kind == "offregion") return@withContext false
                // Мердж с локальным. Мьютекс, чтобы параллельные пуши не сливались одновременно
                mutex.withLock { mergeServer(sm, alert, insertAfter) }
            }
            else -> { Log.w(TAG, "unknown server payload type: ${data["type"]}"); false }
        }
    }

    // Мердж серверного сообщения со строкой: серверный разбор перезаписывает локальный.
    // true, если создана новая строка
    private suspend fun mergeServer(m: ServerMessage, alert: Boolean, insertAfter: Long): Boolean {
        val dao = app.db.messages()
        val a = m.analysis

        // Ищем строку-тезку
        // 1) по нашему id с сервера, если уже мерджились
        // 2) локалка того же канала с таким же текстом в окне вокруг времени сообщения
        var local = dao.byServerId(m.id)
        // The local match uses the trimmed text and a window of 120 s on each side, so a server
        // message at ts 600000 matches local rows from 480000 to 720000 on the same channel.
        if (local == null) local = dao.findLocal(m.channel, m.text.trim(), m.ts - DEDUP_WINDOW_MS, m.ts + DEDUP_WINDOW_MS)

        // Новую строку для сообщений старше insertAfter не заводим
        if (local == null && m.ts < insertAfter) return false

        val currentLocalLevel = local?.let { runCatching { Level.valueOf(it.level) }.getOrNull() }

        val saved = if (local != null) {
            val updated = local.copy(text = m.text.trim(), level = a.level.name, analysisJson = encode(a), serverId = m.id, origin = "server")
            dao.update(updated)
            updated
        } else {
            val fresh = MessageEntity(channel = m.channel, text = m.text.trim(), ts = m.ts, receivedAt = System.currentTimeMillis(), level = a.level.name, analysisJson = encode(a), origin = "server", serverId = m.id, source = "server")
            val id = dao.insert(fresh)
            // An insert id of -1 means no row was created, so nothing is logged or alerted.
            if (id == -1L) return false
            fresh.copy(id = id)
        }
        Log.i(TAG, "[server] ${m.channel}: ${a.level}/${a.kind} ${a.places.map { it.id }} :: ${m.text.take(80)}")

        // A drop is never re-alerted: if the row already had a parsed level and the server level
        // is not higher, only a row whose origin is "local" may alert again. A row with an
        // unparseable level counts as having no level, so it can alert.
        val demotion = currentLocalLevel != null && a.level <= currentLocalLevel && local?.origin != "local"

        if (alert && !demotion && isFresh(m.ts)) alert(saved, a, false)

        // The return value means "a new row was inserted", not "an alert was raised".
        return local == null
    }

    // Свежесть сообщения. Если старше 5 минут - это не тревога, а ретрансляция
    private fun isFresh(ts: Long): Boolean = System.currentTimeMillis() - ts < FRESH_MS

    private fun encode(a: AnalysisResult): String = MessageEntity.json.encodeToString(a)

    // Итоговая тревога по результату разбора.
    private fun alert(m: MessageEntity, a: AnalysisResult, test: Boolean) {
        if (test) {
            // A test alarm skips the policy and the cooldown and starts directly, preferring the
            // "hostomel" place over the rest.
            val home = a.places.filter { it.id == "hostomel" }
            val primary = home.ifEmpty { a.places }
            AlarmController.start(app, m, a, primary, autoStart = true)
            return
        }

        // сбитие обрабатывается отдельно от самого оповещения
        AlarmController.onShotDown(app, m, a)

        // Without a decision there is nothing to show; onShotDown above has already run for every
        // non-test message.
        val decision = AlertPolicy.decide(a, { app.prefs.missileAlert(it) }, Home.current.value.id, Areas.tree.value, {
            AlertPolicy.inMissileZone(it, Home.current.value.id, Areas.watchedPoints.value.filter { id -> app.prefs.placeAlert(id) != PlaceAlert.OFF }, Areas.tree.value)
        }, { id -> app.prefs.placeAlert(id) }) ?: return
        // КРИТИЧЕСКОЕ: сразу полноценная тревога
        if (decision.level == Level.CRITICAL) {
            // CRITICAL skips the cooldown and does not record a time, so every critical message
            // triggers.
            AlarmController.trigger(app, m, a, decision.places)
            return
        }
        // остальное: cooldown по уровню+целям, чтобы пачка однотипных не сыпала уведомлениями
        val k = "${decision.level.name}:${decision.places.map { it.id }.sorted().joinToString(",")}"
        val now = System.currentTimeMillis()
        val last = lastAlert[k]
        // The cooldown is per key; a different level or place set notifies at once. lastAlert is
        // only touched here, outside the mutex, and is never trimmed.
        if (last != null && now - last < ALERT_COOLDOWN_MS) {
            Log.i(TAG, "cooldown: $k")
            return
        }
        lastAlert[k] = now
        Notifications.postWarn(app, m, a, decision.places)

    }

}
