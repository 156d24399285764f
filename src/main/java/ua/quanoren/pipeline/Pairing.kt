package ua.quanoren.pipeline

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ua.quanoren.App

/** Спаривание телефона с сервером: ключ для Authorization: Bearer и id установки. */
object Pairing {
    private val _state = MutableStateFlow<String?>(null)
    /** Ключ спаривания; null — телефон не спарен. */
    val state: StateFlow<String?> = _state

    private fun sp(ctx: Context) = ctx.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    fun load(ctx: Context) { _state.value = sp(ctx).getString("key", null) }

    /** Id этой установки; создаётся один раз и переживает перезапуски. */
    @Synchronized
    fun deviceId(ctx: Context): String =
        sp(ctx).getString("device", null)
            ?: UUID.randomUUID().toString().also { sp(ctx).edit().putString("device", it).apply() }

    fun key(ctx: Context): String? = _state.value

    /** Push "pair": ключ принимается, только если он выдан этому устройству. */
    fun onPushKey(app: App, data: Map<String, String>) {
        val key = data["key"]?.takeIf { it.isNotBlank() } ?: return
        if (data["device"] != deviceId(app)) return
        save(app, key)
    }

    fun unpair(app: App) = save(app, null)

    private fun save(ctx: Context, key: String?) {
        sp(ctx).edit().putString("key", key).apply()
        _state.value = key
    }

    /** Просит сервер прислать ключ push-ом; "sent" — отправил. Ключ в самом ответе тоже принимается. */
    suspend fun requestPush(app: App): ClaudeApi.Reply =
        ClaudeApi.post(app, "/api/pair", "{}", auth = false).also {
            if (it.state == "sent" && it.key.isNotBlank() && it.device == deviceId(app)) save(app, it.key)
        }
}
