package ua.quanoren

import android.app.Notification
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ua.quanoren.alarm.AlarmActivity
import ua.quanoren.alarm.AlarmController
import ua.quanoren.alarm.AlarmPlayer
import ua.quanoren.alarm.AlarmService
import ua.quanoren.alarm.Notifications
import ua.quanoren.pipeline.PushService

/**
 * Alarm flow driven end to end through PushService, the way a push arrives; every test starts with
 * no active alarm.
 */
class AlarmTest : ScreenTest() {
    private lateinit var app: App
    /**
     * Makes each pushed message id distinct ("ch:1", "ch:2", ...).
     */
    private var seq = 0

    /**
     * AlarmController is shared object state, so an alarm left by an earlier test would otherwise
     * still be active here.
     */
    @Before fun setUp() { app = TestServer.app(); AlarmController.stop(app) }

    private fun push(place: String, level: String, kind: String = "threat", channel: String = "Радар", extra: Map<String, String> = emptyMap()) {
        // extra is added last, so its keys replace the defaults of the same name.
        val data = mapOf(
            "type" to "message", "id" to "ch:${++seq}", "channel" to channel, "text" to "$kind над $place",
            "ts" to System.currentTimeMillis().toString(), "level" to level, "kind" to kind,
            "places" to """[{"id":"$place","name":"$place","lat":50.5,"lon":30.2}]""",
        ) + extra
        Robolectric.buildService(PushService::class.java).get()
            .onMessageReceived(RemoteMessage.Builder("server").setData(data).build())
        // Runs work the handler posted to the main thread before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notifications(): List<Notification> = shadowOf(Notifications.manager(app)).allNotifications

    @Test
    fun criticalPushRaisesAlarmThatAckAndShotDownEnd() {
        push("hostomel", "CRITICAL", extra = mapOf("descent" to "true", "altitude_m" to "500"))
        val info = AlarmController.active.value
        assertNotNull(info)
        // The phrase joins place, descent and altitude: "hostomel", "зниження", "500 метрів".
        assertEquals("hostomel, зниження, 500 метрів", info!!.phrase)
        // AlarmService posts the foreground alarm notification.
        val started = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, started.component!!.className)
        // The service is built from the started intent, so startCommand sees the same extras the
        // controller sent.
        val service = Robolectric.buildService(AlarmService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(app.prefs.criticalChannelId, shadowOf(service).lastForegroundNotification.channelId)
        // The alarm screen opens, shows the message and «Я в курсі» acknowledges it.
        assertTrue(Ui.started(AlarmActivity::class.java))
        val screen = Robolectric.buildActivity(AlarmActivity::class.java).setup()
        Ui.until { Ui.has("ТРИВОГА") && Ui.has("threat над hostomel") }
        Ui.screenshot(screen.get().window.decorView, "target/screens/test-alarm.png")
        Ui.click("Я в курсі")
        assertNull(AlarmController.active.value)
        Ui.until { screen.get().isFinishing }
        // Again, and a second channel for the same place merges; "down" for it silences the siren.
        val low = mapOf("descent" to "true")
        push("bucha", "CRITICAL", extra = low)
        // The same place from a second channel joins the active alarm instead of starting another.
        push("bucha", "CRITICAL", channel = "Купол", extra = low)
        assertEquals(setOf("Радар", "Купол"), AlarmController.active.value!!.channels)
        push("bucha", "INFO", kind = "down")
        assertTrue(AlarmController.active.value!!.silencedByDown)
        Robolectric.buildActivity(AlarmActivity::class.java).setup()
        Ui.until { Ui.has("ЦІЛЬ ЗБИТО") }
        // Volume key acknowledges too.
        val ack = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        // The event is null: the key code alone is enough to acknowledge.
        ack.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, null)
        assertNull(AlarmController.active.value)
    }

    @Test
    fun acknowledgedPlacesConfirmWithoutNewSiren() {
        push("irpin", "CRITICAL", extra = mapOf("descent" to "true"))
        // Stopping acknowledges irpin; a later report for it from another channel must not raise
        // the siren again.
        AlarmController.stop(app)
        push("irpin", "CRITICAL", channel = "Купол", extra = mapOf("descent" to "true"))
        assertNull(AlarmController.active.value)
        // A place not acknowledged starts a new alarm.
        push("bucha", "CRITICAL", extra = mapOf("descent" to "true"))
        assertNotNull(AlarmController.active.value)
    }

    @Test
    fun warningNotifiesOnceInsideCooldown() {
        // A high target over a watched place that is not home: a notice, so a warning.
        push("dymer", "WARN")
        val warn = notifications().filter { it.channelId == Notifications.WARN_LOUD }
        assertEquals(1, warn.size)
        // The identical warning inside the cooldown adds no second notification.
        push("dymer", "WARN")
        assertEquals(1, notifications().count { it.channelId == Notifications.WARN_LOUD })
        assertNull(AlarmController.active.value)
    }

    @Test
    fun secondVolumePreviewPlaysAtItsLevelAndStopRestoresTheUsers() {
        val audio = app.getSystemService(android.media.AudioManager::class.java)
        val alarm = android.media.AudioManager.STREAM_ALARM
        // The user's own alarm volume, which stop must bring back.
        audio.setStreamVolume(alarm, 1, 0)
        AlarmPlayer.preview(app, 50, "Перевірка гучності")
        shadowOf(Looper.getMainLooper()).idle()
        // A second preview before stopping sets the stream to its own level, yet stop restores 1
        // from before the first preview, not 50.
        AlarmPlayer.preview(app, 100, "Перевірка гучності")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(audio.getStreamMaxVolume(alarm), audio.getStreamVolume(alarm))
        assertTrue(AlarmPlayer.playing.value)
        AlarmPlayer.stop(app)
        assertEquals(1, audio.getStreamVolume(alarm))
    }

    @Test
    fun testAlarmFromSettingsOpensAlarmScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.click("Ще")
        Ui.click("Налаштування доступу")
        Ui.until { Ui.has("Тестова тривога") }
        Ui.click("Тестова тривога")
        Ui.until { AlarmController.active.value?.test == true }
        AlarmController.stop(activity)
    }
}
