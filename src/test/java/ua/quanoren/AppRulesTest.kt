package ua.quanoren

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ua.quanoren.alarm.AlarmController
import ua.quanoren.data.MessageEntity
import ua.quanoren.pipeline.AiState
import ua.quanoren.pipeline.AreaTree
import ua.quanoren.pipeline.Areas
import ua.quanoren.pipeline.ChannelLinks
import ua.quanoren.pipeline.ClaudeApi
import ua.quanoren.pipeline.HomePlace
import ua.quanoren.pipeline.PlaceAlert
import ua.quanoren.pipeline.ServerChannel

/** Rules that need the app's storage: merge, AI summary gating, settings, channel links, API errors. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    /**
     * Text is padded with spaces, yet the merge below still matches the unpadded local row.
     */
    private fun msg(id: String, ts: Long, level: String = "CRITICAL", text: String = "Шахед низько над Гостомелем") = mapOf(
        "id" to id, "channel" to "Радар", "text" to " $text ", "ts" to ts.toString(), "level" to level, "kind" to "threat",
        "descent" to "true", "places" to """[{"id":"hostomel","name":"Гостомель","lat":50.5,"lon":30.2}]""")

    @Test
    fun mergeDedupsLocalRowsDemotesAndIgnoresStaleOrOld() {
        val app = TestServer.app()
        AlarmController.stop(app)
        val dao = app.db.messages()
        val now = System.currentTimeMillis()
        // A local row with the same channel and text within 120 s becomes the server's row.
        runBlocking { dao.insert(MessageEntity(channel = "Радар", text = "Шахед низько над Гостомелем", ts = now - 100_000, receivedAt = now, level = "WARN", analysisJson = "{}", source = "telegram")) }
        // false means no new row: the local row took over serverId "s:1".
        assertFalse(runBlocking { app.pipeline.ingestServer(msg("s:1", now)) })
        assertEquals("s:1", runBlocking { dao.byServerId("s:1") }!!.serverId)
        assertNotNull(AlarmController.active.value)   // a local row may alert again
        AlarmController.stop(app)
        // The same server message again at the same level is a demotion: no new alarm.
        runBlocking { app.pipeline.ingestServer(msg("s:1", now)) }
        assertNull(AlarmController.active.value)
        // Older than five minutes: stored, but only a relay, so no alarm.
        assertTrue(runBlocking { app.pipeline.ingestServer(msg("s:2", now - 6 * 60_000, text = "інше")) })
        assertNull(AlarmController.active.value)
        // Older than insertAfter: no new row at all.
        assertFalse(runBlocking { app.pipeline.ingestServer(msg("s:3", now - 1000, text = "ще"), insertAfter = now) })
        assertNull(runBlocking { dao.byServerId("s:3") })
        // News is neither stored nor alerted.
        assertFalse(runBlocking { app.pipeline.ingestServer(msg("s:4", now) + ("kind" to "news")) })
    }

    @Test
    fun aiSummaryGating() {
        val app = TestServer.app()
        AiState.reset(app)
        val now = System.currentTimeMillis()
        fun ai(home: String, ts: Long, summary: String) = mapOf("ts" to ts.toString(), "summary" to summary, "home" to home, "home_threat" to "high")
        // A summary for a place that is not home keeps nothing.
        AiState.ingest(app, ai("bucha", now, "чужий дім"))
        assertNull(AiState.latest.value)
        // 20 minutes old: kept as latest but never notified.
        AiState.ingest(app, ai("hostomel", now - 20 * 60_000, "застаріле"))
        assertEquals("застаріле", AiState.latest.value!!.summary)   // stored, but too old to notify
        assertTrue(org.robolectric.Shadows.shadowOf(ua.quanoren.alarm.Notifications.manager(app)).allNotifications.isEmpty())
        AiState.ingest(app, ai("hostomel", now, "свіже"))
        // An older ts than the latest does not replace it.
        AiState.ingest(app, ai("hostomel", now - 1000, "старіше"))
        assertEquals("свіже", AiState.latest.value!!.summary)
        // Only the fresh summary notified.
        assertEquals(1, org.robolectric.Shadows.shadowOf(ua.quanoren.alarm.Notifications.manager(app)).allNotifications.size)
        // Reloading from storage keeps the newest summary.
        AiState.load(app)
        assertEquals("свіже", AiState.latest.value!!.summary)
        AiState.reset(app)
    }

    @Test
    fun prefsPlaceAlertMigrationMissilesAndHome() {
        val app = TestServer.app()
        val p = app.prefs
        // Before the tree loads only the catalog counts; after, the watched points do.
        val saved = Areas.tree.value
        // Area tree is global; it is emptied here and restored below so other tests see the loaded
        // tree.
        Areas.tree.value = AreaTree(emptyList())
        assertEquals(PlaceAlert.RED, p.placeAlert("hostomel"))
        assertEquals(PlaceAlert.OFF, p.placeAlert("elsewhere"))
        Areas.tree.value = saved
        Areas.recompute(app)
        assertEquals(PlaceAlert.OFF, p.placeAlert("obolon"))   // default OFF: not migrated into the watch set
        assertTrue("hostomel" in p.watchAreas && "obolon" !in p.watchAreas)
        p.setPlaceEnabled("hostomel", false)
        assertEquals(PlaceAlert.OFF, p.placeAlert("hostomel"))
        p.setPlaceEnabled("hostomel", true)
        // Legacy single-knob missile values carry forward.
        val sp = app.getSharedPreferences("quanoren", android.content.Context.MODE_PRIVATE)
        // commit writes synchronously, so the next prefs read sees the legacy values.
        sp.edit().putString("missile_ballistic", "OFF").putString("missile_cruise", "YELLOW").commit()
        assertEquals(PlaceAlert.OFF, p.missileAlert("ballistic"))
        // A legacy "OFF" switches the missile off but keeps its level at RED; enabling it below
        // brings RED back.
        assertEquals(PlaceAlert.RED, p.missileLevel("ballistic"))
        assertEquals(PlaceAlert.YELLOW, p.missileAlert("cruise"))
        p.setMissileEnabled("ballistic", true)
        assertEquals(PlaceAlert.RED, p.missileAlert("ballistic"))
        // Home round trip; a pipe in the name does not break the record.
        p.home = HomePlace("x", "A|B", 50.1, 30.2)
        // A pipe in the name becomes a space, so the stored record keeps its fields.
        assertEquals(HomePlace("x", "A B", 50.1, 30.2), p.home)
        // A non-numeric coordinate makes the stored home unreadable, giving null.
        sp.edit().putString("home", "x|y|bad|1").commit()
        assertNull(p.home)
    }

    @Test
    fun channelLinksPostChannelAndStoredLink() {
        val app = TestServer.app()
        ChannelLinks.update(app, listOf(ServerChannel("c1", "Радар", "@radar", "", null, true), ServerChannel("c2", "Купол", "", "https://t.me/+inv", null, true)))
        fun m(channel: String, sid: String?) = MessageEntity(channel = channel, text = "", ts = 0, receivedAt = 0, level = "INFO", analysisJson = "{}", source = "s", serverId = sid)
        // A numeric part after the colon links to the post; otherwise the channel; with no
        // username the stored invite link is used.
        assertEquals("https://t.me/radar/42", ChannelLinks.forMessage(m("Радар", "c1:42")))
        assertEquals("https://t.me/radar", ChannelLinks.forMessage(m("Радар", "c1:x")))
        assertEquals("https://t.me/+inv", ChannelLinks.forMessage(m("Купол", "c2:7")))
        assertNull(ChannelLinks.forMessage(m("Інший", null)))
        ChannelLinks.load(app)
        assertEquals(listOf("Радар", "Купол"), ChannelLinks.names)
    }

    @Test
    fun claudeApiReportsNetworkAndMissingPairing() {
        val server = TestServer()
        val app = TestServer.app(server)
        // Closed before the calls so the post fails with NETWORK.
        server.close()
        ua.quanoren.pipeline.Pairing.unpair(app)
        assertEquals(ClaudeApi.NOT_PAIRED, runBlocking { ClaudeApi.state(app) }.state)
        assertEquals(ClaudeApi.NETWORK, runBlocking { ClaudeApi.post(app, "/api/pair", "{}", auth = false) }.state)
    }
}
