package ua.quanoren.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import ua.quanoren.App
import ua.quanoren.MainActivity
import ua.quanoren.R
import ua.quanoren.analyzer.AnalysisResult
import ua.quanoren.analyzer.PlaceHit
import ua.quanoren.data.MessageEntity
import ua.quanoren.pipeline.AiSummary
import ua.quanoren.ui.levelEmoji

/** Канали сповіщень і звичайні (не сирена) сповіщення: попередження, зведення ШІ, оновлення. */
object Notifications {
    const val WARN_LOUD = "warn_loud"
    const val WARN_QUIET = "warn_quiet"
    const val AI = "ai"
    const val UPDATE = "update"

    fun manager(ctx: Context): NotificationManager = ctx.getSystemService(NotificationManager::class.java)

    fun ensureChannels(ctx: Context) {
        val m = manager(ctx)
        m.createNotificationChannel(NotificationChannel(WARN_LOUD, "Попередження (зі звуком)", NotificationManager.IMPORTANCE_HIGH))
        m.createNotificationChannel(NotificationChannel(WARN_QUIET, "Попередження (тихо)", NotificationManager.IMPORTANCE_LOW))
        m.createNotificationChannel(NotificationChannel(AI, "Зведення ШІ", NotificationManager.IMPORTANCE_HIGH))
        m.createNotificationChannel(NotificationChannel(UPDATE, "Оновлення", NotificationManager.IMPORTANCE_DEFAULT))
        ensureCriticalChannel(ctx)
    }

    /** Канал сирени: звук як будильник, в обхід «Не турбувати». */
    fun ensureCriticalChannel(ctx: Context) {
        val id = (ctx.applicationContext as App).prefs.criticalChannelId
        if (manager(ctx).getNotificationChannel(id) != null) return
        val ch = NotificationChannel(id, "Тривога (сирена)", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                Uri.parse("android.resource://${ctx.packageName}/${R.raw.siren}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            )
            enableVibration(true)
            setBypassDnd(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        manager(ctx).createNotificationChannel(ch)
    }

    fun criticalBypassesDnd(ctx: Context): Boolean {
        val id = (ctx.applicationContext as App).prefs.criticalChannelId
        return manager(ctx).getNotificationChannel(id)?.canBypassDnd() == true
    }

    fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Попередження (WARN) після кулдауну: гучне або тихе за [ua.quanoren.Prefs.warnLoud]. */
    fun postWarn(app: App, m: MessageEntity, a: AnalysisResult, places: List<PlaceHit>) {
        val loud = app.prefs.warnLoud
        val title = "${levelEmoji(a.level)} ${places.joinToString(", ") { it.name }.ifBlank { m.channel }}"
        post(app, m.id.toInt(), if (loud) WARN_LOUD else WARN_QUIET, title, m.text, m.ts)
        if (loud && app.prefs.ttsEnabled) AlarmPlayer.speakInfo(app, title.substringAfter(' ') + ". " + m.text)
    }

    /** Висока загроза дому за зведенням ШІ; озвучення — за [ua.quanoren.Prefs.aiAlertLoud]. */
    fun postAi(ctx: Context, s: AiSummary) {
        val title = "⚠️ Загроза: ${s.homeName.ifBlank { s.home }}"
        post(ctx, NOTIF_AI, AI, title, s.summary, s.ts)
        if ((ctx.applicationContext as App).prefs.aiAlertLoud) AlarmPlayer.speakInfo(ctx, s.tts.ifBlank { s.summary })
    }

    private fun post(ctx: Context, id: Int, channel: String, title: String, text: String, ts: Long) = manager(ctx).notify(
        id,
        NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setWhen(ts)
            .setContentIntent(openApp(ctx))
            .setAutoCancel(true)
            .build(),
    )

    private const val NOTIF_AI = 1004
}
