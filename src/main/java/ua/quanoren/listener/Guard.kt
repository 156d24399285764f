package ua.quanoren.listener

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.launch
import ua.quanoren.App
import ua.quanoren.alarm.Notifications
import ua.quanoren.pipeline.ServerApi
import ua.quanoren.pipeline.ServerState
import ua.quanoren.ui.formatAgoShort

/**
 * Вартовий зв'язку з сервером: періодично синхронізується і, поки сервер має проблему,
 * тримає сповіщення про неї.
 */
object Guard {
    private const val CHANNEL = "guard"
    private const val NOTIF_ID = 1002
    private const val INTERVAL_MS = 15 * 60_000L

    fun ensureChannels(ctx: Context) {
        Notifications.manager(ctx).createNotificationChannel(
            NotificationChannel(CHANNEL, "Зв'язок із сервером", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** Планує перевірку; та сама PendingIntent замінює попередній розклад. */
    fun start(ctx: Context) {
        val pi = PendingIntent.getBroadcast(
            ctx, 0, Intent(ctx, GuardReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        ctx.getSystemService(AlarmManager::class.java).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, pi,
        )
    }

    /** Текст проблеми з сервером або null, якщо все гаразд. */
    fun serverProblem(now: Long = System.currentTimeMillis()): String? {
        val s = ServerState.state.value
        return when {
            s.telegram == "auth_required" ->
                "Сервер втратив доступ до Telegram — потрібна повторна авторизація"
            s.telegram != null && s.telegram != "" && s.telegram != "ok" ->
                "Telegram на сервері: ${s.detail.ifBlank { s.telegram }}"
            ServerState.silent(now) -> "Сервер мовчить: останній зв'язок ${formatAgoShort(now - s.lastSeenAt)}"
            else -> null
        }
    }

    suspend fun check(app: App) {
        ServerApi.sync(app)
        val problem = serverProblem()
        val m = Notifications.manager(app)
        if (problem == null) { m.cancel(NOTIF_ID); return }
        m.notify(
            NOTIF_ID,
            NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Проблема з сервером")
                .setContentText(problem)
                .setContentIntent(Notifications.openApp(app))
                .setOnlyAlertOnce(true)
                .build(),
        )
    }
}

/** Будильник вартового: одна перевірка у фоні. */
class GuardReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as App
        val pending = goAsync()
        app.appScope.launch { try { Guard.check(app) } finally { pending.finish() } }
    }
}
