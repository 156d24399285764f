package ua.quanoren.pipeline

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Память о сервере между сессиями (в SharedPreferences): UI показывает
 * сохранённое состояние до первой новой связи с сервером, а не пустые прочерки.
 */
object ServerState {
    data class Snapshot(
        val lastSeenAt: Long = 0L,          // ms, 0 — ни разу не видел сервер
        val telegram: String? = null,       // null — ещё не было status
        val detail: String = "",
        val statusAt: Long = 0L,
        val claude: String = "",
        val claudeDetail: String = ""
    )

    // Больше 1.5 ч без связи — сервер считается молчащим.
    const val SILENCE_MS = 90 * 60_000L

    private val _state = MutableStateFlow(Snapshot())
    val state: MutableStateFlow<Snapshot> = _state

    private fun sp(ctx: Context) = ctx.getSharedPreferences("server_state", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        val p = sp(ctx)
        // The saved claude detail goes through ClaudeApi.cleanDetail again on load, as if newly
        // received.
        _state.value = Snapshot(
            lastSeenAt = p.getLong("last_seen", 0L),
            telegram = p.getString("telegram", null),
            detail = p.getString("detail", "")!!,
            statusAt = p.getLong("status_at", 0L),
            claude = p.getString("claude", "")!!,
            claudeDetail = ClaudeApi.cleanDetail(p.getString("claude_detail", "")!!)
        )
    }

    /** Отмечает связь с сервером, не меняя сохранённый статус. */
    fun touch(ctx: Context, now: Long = System.currentTimeMillis()) {
        // Only lastSeenAt changes; the saved telegram, claude and detail values stay as they were.
        _state.value = _state.value.copy(lastSeenAt = now)
        sp(ctx).edit().putLong("last_seen", now).apply()
    }

    fun update(ctx: Context, s: ServerStatus, now: Long = System.currentTimeMillis()) {
        // Status fields and lastSeenAt change together, so a received status also counts as
        // contact with the server.
        _state.value = _state.value.copy(
            lastSeenAt = now, telegram = s.telegram, detail = s.detail,
            statusAt = s.ts, claude = s.claude, claudeDetail = s.claudeDetail
        )
        sp(ctx).edit()
            .putLong("last_seen", now)
            .putString("telegram", s.telegram)
            .putString("detail", s.detail)
            .putLong("status_at", s.ts)
            .putString("claude", s.claude)
            .putString("claude_detail", s.claudeDetail)
            .apply()
    }

    fun reset(ctx: Context) {
        _state.value = Snapshot()
        // Clears every saved key, so after load() telegram is null again and connectedOnce() is
        // false.
        sp(ctx).edit().clear().apply()
    }

    /**
     * Zero means the server has never been seen.
     */
    fun connectedOnce(): Boolean = _state.value.lastSeenAt > 0L

    /**
     * Silent only after at least one contact: with lastSeenAt 0 it is false. Example: seen at
     * 0:00, at 1:31 now minus lastSeenAt is 91 min, more than 90, so true.
     */
    fun silent(now: Long = System.currentTimeMillis()): Boolean =
        connectedOnce() && now - _state.value.lastSeenAt > SILENCE_MS
}
