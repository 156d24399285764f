/*
 * Exercises the app's server-facing jobs without UI: home registration, push-driven pairing and
 * key use, status and AI pushes, update checks and downloads, and message sync. Pushes are
 * delivered by building PushService with Robolectric and calling onMessageReceived with a
 * RemoteMessage. Network calls go to a TestServer that the app is pointed at via
 * TestServer.app(server). Each test checks both the live state holders (Home, AiState, Updater,
 * ServerApi) and the persisted prefs.
 */
package ua.quanoren

import com.google.firebase.messaging.RemoteMessage
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ua.quanoren.listener.Guard
import ua.quanoren.pipeline.AiState
import ua.quanoren.pipeline.ClaudeApi
import ua.quanoren.pipeline.Home
import ua.quanoren.pipeline.HomePlace
import ua.quanoren.pipeline.Pairing
import ua.quanoren.pipeline.PushService
import ua.quanoren.pipeline.ServerApi
import ua.quanoren.pipeline.ServerState
import ua.quanoren.pipeline.ServerStatus
import ua.quanoren.pipeline.Updater
import ua.quanoren.ui.CheckForUpdates
import ua.quanoren.ui.DownloadUpdate
import ua.quanoren.ui.HomePickerSetPlace

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    /**
     * Push data for an AI summary about home at time ts, with the summary text "s " followed by
     * home.
     */
    private fun ai(home: String, ts: Long) = mapOf("type" to "ai", "ts" to ts.toString(), "summary" to "s $home", "home" to home, "refreshed" to "true")

    @Test
    fun homePickPersistsRegistersAndDropsOldSummary() = TestServer().use { server ->
        server.on("/api/home", """{"state":"ok","topic":"home-bucha"}""")
        val app = TestServer.app(server)
        AiState.ingest(app, ai("hostomel", System.currentTimeMillis()))
        assertNotNull(AiState.latest.value)
        val bucha = HomePlace("bucha", "Буча", 50.544, 30.212)
        runBlocking { HomePickerSetPlace(app, bucha).invoke(CoroutineScope(coroutineContext)) }
        assertEquals(bucha, Home.current.value)
        assertNull(AiState.latest.value)
        assertTrue(server.seen("/api/home").single().body.contains("\"id\":\"bucha\""))
        assertEquals("home-bucha", app.prefs.homeTopic)
        Home.load(app)
        assertEquals(bucha, Home.current.value)
        // A failed registration is recorded, not thrown.
        server.on("/api/home", "{}", 500)
        // With /api/home now answering 500, register() stores "HTTP 500" in homeInactiveDetail
        // instead of throwing.
        runBlocking { Home.register(app) }
        assertEquals("HTTP 500", app.prefs.homeInactiveDetail)
        runBlocking { Home.set(app, Home.DEFAULT) }
    }

    @Test
    fun pairPushGivesKeyThatAiRefreshSends() = TestServer().use { server ->
        val app = TestServer.app(server)
        // After the trailing slash is added, the header check below still finds the request at
        // /api/ai/refresh.
        app.prefs.serverUrl += "/" // the address may end with a slash
        // Starts from an unpaired state so the first pair push decides the key.
        Pairing.unpair(app)
        server.on("/api/ai/refresh", """{"state":"queued"}""")
        // A key for another device is ignored; one for this device pairs.
        val service = Robolectric.buildService(PushService::class.java).get()
        service.onMessageReceived(RemoteMessage.Builder("s").setData(mapOf("type" to "pair", "key" to "k1", "device" to "other")).build())
        assertNull(Pairing.key(app))
        service.onMessageReceived(RemoteMessage.Builder("s").setData(mapOf("type" to "pair", "key" to "k2", "device" to Pairing.deviceId(app))).build())
        assertEquals("k2", Pairing.key(app))
        assertEquals("queued", runBlocking { ClaudeApi.aiRefresh(app) }.state)
        assertEquals("Bearer k2", server.seen("/api/ai/refresh").single().headers["authorization"])
        // The server refusing the key unpairs; a fresh pairing request answered with a key re-pairs.
        server.routes["/api/ai/refresh"] = { r -> if (r.headers["authorization"] == "Bearer k3") 200 to """{"state":"queued"}""" else 401 to "{}" }
        server.on("/api/pair", """{"state":"sent","key":"k3","device":"${Pairing.deviceId(app)}"}""")
        // With k2 refused, aiRefresh pairs again through /api/pair, receives k3, and the retry
        // succeeds.
        assertEquals("queued", runBlocking { ClaudeApi.aiRefresh(app) }.state)
        assertEquals("k3", Pairing.key(app))
        // Within 10 min no second automatic pairing: the answer says so.
        server.routes["/api/ai/refresh"] = { 401 to "{}" }
        // Every refresh is now refused, so the result is NOT_PAIRED and the stored key is cleared.
        assertEquals(ClaudeApi.NOT_PAIRED, runBlocking { ClaudeApi.aiRefresh(app) }.state)
        assertNull(Pairing.key(app))
    }

    @Test
    fun statusAndAiPushesFeedWatchdogAndSummary() {
        val app = TestServer.app()
        fun push(data: Map<String, String>) = Robolectric.buildService(PushService::class.java).get()
            .onMessageReceived(RemoteMessage.Builder("s").setData(data).build())
        push(mapOf("type" to "status", "telegram" to "auth_required"))
        assertTrue(Guard.serverProblem()!!.contains("авторизація"))
        push(mapOf("type" to "ai", "ts" to System.currentTimeMillis().toString(), "summary" to "Тихо", "home" to "hostomel"))
        assertEquals("Тихо", AiState.latest.value!!.summary)
        ServerState.update(app, ServerStatus("error", "flood wait", 0L))
        assertTrue(Guard.serverProblem()!!.contains("flood wait"))
        ServerState.update(app, ServerStatus("ok", "", 0L))
        assertNull(Guard.serverProblem())
        assertTrue(Guard.serverProblem(System.currentTimeMillis() + ServerState.SILENCE_MS + 60_000)!!.contains("мовчить"))
    }

    @Test
    fun updateCheckAndDownloadVerifyChecksum() = TestServer().use { server ->
        val apk = "apk bytes ".repeat(1000)
        // Lowercase hex SHA-256 of the payload, in the form the release JSON carries.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.toByteArray()).joinToString("") { "%02x".format(it) }
        fun release(sum: String) = """{"version":"9.0","code":900,"url":"/dl","sha256":"$sum","size":${apk.length},"notes":"n"}"""
        server.on("/dl", apk)
        server.on("/api/app/latest", release(sha))
        val app = TestServer.app(server)
        // A newer release makes the state Available and records code 900 as the notified code.
        runBlocking { CheckForUpdates(app)() }
        val available = Updater.state.value as Updater.State.Available
        assertEquals(900, app.prefs.updateNotifiedCode)
        runBlocking { Updater.download(app, available.r) }
        val ready = Updater.state.value as Updater.State.Ready
        assertEquals(apk.length.toLong(), ready.file.length())
        // A checksum of 64 zeros cannot match the payload, so the download ends in Failed.
        server.on("/api/app/latest", release("0".repeat(64)))
        runBlocking { CheckForUpdates(app)() }
        runBlocking { DownloadUpdate(app, Updater.state.value)() }
        assertTrue(Updater.state.value is Updater.State.Failed)
        // Not newer than the installed version: up to date.
        server.on("/api/app/latest", release(sha).replace("900", "1"))
        runBlocking { CheckForUpdates(app)() }
        assertEquals(Updater.State.UpToDate, Updater.state.value)
    }

    @Test
    fun syncPullsPagesChannelsAreasAndSummary() = TestServer().use { server ->
        val now = System.currentTimeMillis()
        server.on("/api/health", """{"telegram":"ok","claude":"online"}""")
        // Returns one message while since is at or before now and an empty page after that, so
        // paging stops once the window passes now.
        server.routes["/api/messages"] = { r ->
            val since = r.query!!.substringAfter("since=").substringBefore("&").toLong()
            200 to (if (since > now) "[]" else """[{"id":"ch:1","channel":"Радар","text":"Шахед на Бучу","ts":${now - 1000},"level":"WARN","kind":"threat"}]""")
        }
        server.on("/api/channels", """[{"id":"ch","name":"Радар","username":"@radar","link":""}]""")
        server.on("/api/ai/latest", """{"ts":"$now","summary":"Тихо","home":"hostomel"}""")
        val app = TestServer.app(server)
        runBlocking { ServerApi.reload(app) }
        assertEquals(1, ServerApi.state.value.lastAdded)
        assertEquals("Тихо", AiState.latest.value!!.summary)
        assertEquals(listOf("Радар"), ua.quanoren.pipeline.ChannelLinks.names)
        // Window moves forward to the newest ts less the overlap, never back.
        assertEquals(now - 1000 - 60_000, app.prefs.backfillSince)
        assertTrue(server.seen("/api/ai/latest").single().query!!.contains("home=hostomel"))
        // A resync request moves it back once.
        assertTrue(ServerApi.acceptResync(app, "1000"))
        assertEquals(1000L, app.prefs.backfillSince)
        assertTrue(!ServerApi.acceptResync(app, "1000"))
        // A resync that arrives while a sync runs is kept for the next pull.
        server.routes["/api/messages"] = { ServerApi.acceptResync(app, "500"); 200 to "[]" }
        runBlocking { ServerApi.sync(app) }
        assertEquals(500L, app.prefs.backfillSince)
    }
}
