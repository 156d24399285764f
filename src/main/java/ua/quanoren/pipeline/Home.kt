package ua.quanoren.pipeline

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import ua.quanoren.App

/** Домашнее место пользователя: хранится в prefs и регистрируется на сервере. */
object Home {
    val DEFAULT = HomePlace("hostomel", "Гостомель", 50.5690, 30.2650)

    private val _current = MutableStateFlow(DEFAULT)
    val current: StateFlow<HomePlace> = _current

    fun load(app: App) { _current.value = app.prefs.home ?: DEFAULT }

    /** Новый дом: сохранить, опубликовать, сбросить сводку ИИ старого дома, зарегистрировать. */
    suspend fun set(app: App, place: HomePlace) {
        val old = _current.value
        app.prefs.home = place
        _current.value = place
        if (old.id != place.id) AiState.reset(app)
        register(app)
    }

    /** POST /api/home: сообщает серверу дом этого устройства. */
    suspend fun register(app: App): Unit = withContext(Dispatchers.IO) {
        val base = app.prefs.serverUrl.trim().trimEnd('/')
        if (base.isEmpty()) return@withContext
        val place = _current.value
        val body = buildJsonObject {
            put("id", place.id); put("name", place.name); put("lat", place.lat); put("lon", place.lon)
        }.toString()
        runCatching {
            val conn = (URL("$base/api/home").openConnection() as HttpURLConnection).also { ClientInfo.apply(it) }
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
                val obj = Json.parseToJsonElement(conn.inputStream.bufferedReader().use { it.readText() }) as JsonObject
                (obj["topic"] as? JsonPrimitive)?.contentOrNull
            } finally { conn.disconnect() }
        }.onSuccess { topic ->
            app.prefs.homeRegisteredAt = System.currentTimeMillis()
            app.prefs.homeTopic = topic
            app.prefs.homeInactiveDetail = null
        }.onFailure {
            Log.w("QuanoRen", "home register failed", it)
            app.prefs.homeInactiveDetail = it.message ?: it.javaClass.simpleName
        }
    }
}
