/*
 * Plays the alarm siren as a foreground service driven by AlarmController.active: each start
 * command reads the current alarm, posts its notification as foreground and starts AlarmPlayer
 * with its phrase. With no active alarm it stops itself at once.
 */
package ua.quanoren.alarm

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat

/**
 * Foreground-сервіс сирени тривоги.
 *
 * Показує сповіщення активної тривоги і запускає звук. Якщо активної тривоги
 * немає, одразу зупиняється.
 */
class AlarmService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val info = AlarmController.active.value
        if (info == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = AlarmController.build(this, info)
        try {
            ServiceCompat.startForeground(
                this,
                NOTIF_ID,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0,
            )
        } catch (e: Exception) {
            Log.w("QuanoRen", "startForeground failed", e)
            // If foreground promotion throws, the notification is still posted directly and
            // playback still starts; a failure in that notify is swallowed.
            runCatching {
                Notifications.manager(this).notify(NOTIF_ID, notification)
            }
        }
        AlarmPlayer.start(this, info.phrase)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Sound stops only when no alarm is active, so an active alarm keeps playing after the
        // service is destroyed.
        if (AlarmController.active.value == null) AlarmPlayer.stop(this)
        super.onDestroy()
    }

    private companion object {
        const val NOTIF_ID = 1001
    }
}
