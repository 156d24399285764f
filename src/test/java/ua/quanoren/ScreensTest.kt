/*
 * Drives the main Compose screens end to end through Ui. Data is seeded either by feeding the
 * pipeline directly or by routing a TestServer that the app is pointed at. Each test builds
 * MainActivity with main(), which records the instance so activity() can screenshot it later.
 * find() searches every window known to WindowManagerGlobal, dialogs included, for a view of a
 * given type. Tests that change Home or ServerState set them back at their end.
 */
package ua.quanoren

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.view.WindowManagerGlobal
import ua.quanoren.pipeline.AiState
import ua.quanoren.pipeline.AlarmDays
import ua.quanoren.pipeline.Areas
import ua.quanoren.pipeline.Home
import ua.quanoren.pipeline.Pairing
import ua.quanoren.pipeline.ServerState
import ua.quanoren.pipeline.ServerStatus
import ua.quanoren.ui.ThreatOverlay

class ScreensTest : ScreenTest() {
    /**
     * Feeds one server-shaped message straight into the pipeline and blocks until it is ingested;
     * ts defaults to one hour ago. The places field is a JSON array with a single point whose id
     * and name are both place, at a fixed coordinate, so feed filters and the map can match it by
     * that id.
     */
    private fun message(app: App, id: String, place: String, text: String, ts: Long = System.currentTimeMillis() - 3_600_000) =
        runBlocking {
            app.pipeline.ingestServer(mapOf("id" to id, "channel" to "Радар", "text" to text, "ts" to ts.toString(), "level" to "WARN",
                "kind" to "threat", "places" to """[{"id":"$place","name":"$place","lat":50.5,"lon":30.4}]"""))
        }

    /**
     * JUnit builds a new test instance per test method, so this is null until main() runs in the
     * current test; activity() throws if it never did.
     */
    private var last: MainActivity? = null
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { last = it.get() }
    private fun activity() = last!!

    /**
     * Flattens a view tree depth-first, with each parent listed before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns the first view of type T across all registered windows, or null. T is reified, so
     * the type filter works at runtime.
     */
    private inline fun <reified T : View> find(): T? =
        WindowManagerGlobal.getInstance().windowViews.flatMap(::views).filterIsInstance<T>().firstOrNull()

    @Test
    fun watchedAreasDriveMyPlacesFilterWhichSurvivesRestart() {
        val app = TestServer.app()
        message(app, "c:1", "bucha", "Шахед на Бучу")
        message(app, "c:2", "obolon", "Шахед на Оболонь")
        main()
        Ui.click("Фільтр")
        Ui.click("Лише мої пункти")
        Ui.until { Ui.has("Шахед на Бучу") && !Ui.has("Шахед на Оболонь") }
        assertEquals(setOf("type:mine"), app.prefs.feedFilter)
        Ui.click("Ще")
        Ui.click("Налаштування доступу")
        Ui.click("Вибрати райони")
        Ui.type("Пошук району", "Оболон")
        Ui.click("Оболонь")
        Ui.click("Готово")
        assertTrue("obolon" in Areas.watchedPoints.value)
        assertTrue("obolon" in app.prefs.watchAreas)
        Ui.click("Назад")
        Ui.until { Ui.has("Шахед на Оболонь") }
        // A new start keeps the filter.
        Ui.closeAll()
        main()
        // texts().contains needs a text exactly equal to "1", unlike has(), which matches
        // substrings.
        Ui.until { Ui.texts().contains("1") }
    }

    @Test
    fun settingsControlsAct() = TestServer().use { server ->
        server.on("/api/health", """{"telegram":"ok"}""")
        server.on("/api/messages", "[]")
        val app = TestServer.app()
        main()
        Ui.click("Ще")
        Ui.click("Налаштування доступу")
        Ui.type("Адреса сервера", server.url)
        Ui.click("Синхронізувати")
        Ui.until { Ui.has("OK, отримано: 0") }
        assertEquals(server.url, app.prefs.serverUrl)
        Ui.click("Попередження зі звуком")
        assertFalse(app.prefs.warnLoud)
        // The first point row is Pushcha (YELLOW by default).
        Ui.click("🔴")
        assertEquals(ua.quanoren.pipeline.PlaceAlert.RED, app.prefs.placeLevel("pushcha"))
        Ui.screenshot(activity().window.decorView, "target/screens/test-settings.png")
        // The retention value is checked only after "Застосувати" is pressed; typing alone is not
        // asserted.
        Ui.type("Зберігати днів", "3")
        Ui.click("Застосувати")
        assertEquals(3, app.prefs.retentionDays)
    }

    @Test
    fun homePickChangesAlarmDayChips() = TestServer().use { server ->
        server.on("/api/home", """{"state":"ok"}""")
        server.on("/api/alarms/days", "[]", 404)
        val app = TestServer.app(server)
        main()
        Ui.click("Ще")
        Ui.click("Налаштування доступу")
        Ui.click("Змінити дім")
        Ui.click("Вишгород")
        Ui.until { Home.current.value.id == "vyshhorod" }
        Ui.click("Назад")
        Ui.click("🚨 Тривога")
        Ui.until { Ui.has("🏠 Вишгородський район") }
        assertTrue(server.seen("/api/alarms/days").any { it.query!!.contains("area=vyshhorod_raion") })
        // Puts the home back to Home.DEFAULT so later tests start from it.
        runBlocking { Home.set(app, Home.DEFAULT) }
    }

    @Test
    fun alarmDaysShowRetryAndNoData() = TestServer().use { server ->
        server.on("/api/alarms/days", "{}", 500)
        TestServer.app(server)
        main()
        Ui.click("🚨 Тривога")
        Ui.until { Ui.has("Не вдалося завантажити: HTTP 500") }
        val today = AlarmDays.today()
        // Start of today in the Kyiv zone as epoch millis. day_end adds 86_400_000 ms, exactly one
        // day.
        val start = today.atStartOfDay(AlarmDays.KYIV).toInstant().toEpochMilli()
        server.on("/api/alarms/days", """[{"date":"$today","area":"bucha_raion","day_start":$start,"day_end":${start + 86_400_000},
            "spans":[{"from":$start,"to":${start + 3_600_000},"level":"red"}],"total":{"red_s":3600,"alarm_s":3600}}]""")
        Ui.click("Повторити")
        Ui.until { Ui.has("Тривога 1:00") && Ui.has("червона 1:00") }
        Ui.screenshot(activity().window.decorView, "target/screens/test-alarm-days.png")
        server.on("/api/alarms/days", "[]", 404)
        Ui.click("Київ")
        Ui.until { Ui.has("Немає даних.") }
    }

    @Test
    fun alarmDaysPageOlderAgainAfterALoadCancelledBySwipe() = TestServer().use { server ->
        val gate = java.util.concurrent.CountDownLatch(1)
        // Parses to and count from the query and answers count days ending at to, each with its
        // Kyiv-zone day bounds; for example, count=3 and to=D gives D, D-1 and D-2. Requests whose
        // to is before yesterday block on gate for up to 10 s, so only the older-page load hangs.
        server.routes["/api/alarms/days"] = { r ->
            val to = java.time.LocalDate.parse(r.query!!.substringAfter("to=").substringBefore("&"))
            if (to < AlarmDays.today().minusDays(1)) gate.await(10, java.util.concurrent.TimeUnit.SECONDS)
            200 to (0L until r.query!!.substringAfter("count=").toLong()).joinToString(",", "[", "]") { n ->
                val start = to.minusDays(n).atStartOfDay(AlarmDays.KYIV).toInstant().toEpochMilli()
                """{"date":"${to.minusDays(n)}","day_start":$start,"day_end":${start + 86_400_000}}"""
            }
        }
        TestServer.app(server)
        main()
        Ui.click("🚨 Тривога")
        Ui.until { Ui.has("Сьогодні") }
        // Scrolls the first semantics node that offers ScrollToIndex to page n, then pumps the
        // looper.
        fun page(n: Int) {
            Ui.nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
                .config[SemanticsActions.ScrollToIndex].action!!.invoke(n)
            Ui.pump()
        }
        // On the oldest page an older load starts; swiping back mid-load cancels it.
        page(1)
        // The second request is the older-days load, which is now held on gate.
        Ui.until { server.seen("/api/alarms/days").size == 2 }
        page(0)
        // Releases the blocked server thread so the cancelled request can finish.
        gate.countDown()
        // Once the cancelled load has ended, the oldest page loads older days again.
        Ui.until { page(0); page(1); server.seen("/api/alarms/days").size > 2 }
    }

    @Test
    fun mapShowsPointForFreshMessage() {
        val app = TestServer.app()
        message(app, "c:3", "irpin", "Шахед над Ірпенем", ts = System.currentTimeMillis() - 60_000)
        main()
        Ui.click("Мапа")
        Ui.until { find<MapView>() != null }
        // single() fails unless the MapView carries exactly one ThreatOverlay.
        val overlay = find<MapView>()!!.overlays.filterIsInstance<ThreatOverlay>().single()
        Ui.until { overlay.points.any { it.name == "irpin" } }
        Ui.screenshot(activity().window.decorView, "target/screens/test-map.png")
    }

    @Test
    fun aiCardShowsSummaryAndRefreshCallsServer() = TestServer().use { server ->
        server.on("/api/ai/refresh", """{"state":"queued"}""")
        server.on("/api/health", """{"telegram":"ok"}""")
        server.on("/api/messages", "[]")
        val app = TestServer.app(server)
        server.on("/api/pair", """{"state":"sent","key":"kk","device":"${Pairing.deviceId(app)}"}""")
        AiState.ingest(app, mapOf("ts" to System.currentTimeMillis().toString(), "summary" to "Дві цілі біля Гостомеля",
            "home" to "hostomel", "home_threat" to "high", "refreshed" to "true"))
        main()
        Ui.until { Ui.has("Зведення ШІ") && Ui.has("Дві цілі біля Гостомеля") }
        Ui.click("Оновити")
        Ui.until { server.seen("/api/ai/refresh").any { it.headers["authorization"] == "Bearer kk" } }
    }

    @Test
    fun clearHistoryEmptiesFeed() {
        val app = TestServer.app()
        message(app, "c:4", "bucha", "Шахед на Бучу")
        main()
        Ui.until { Ui.has("Шахед на Бучу") }
        Ui.click("Ще")
        Ui.click("Очистити список")
        Ui.click("Очистити")
        Ui.until { Ui.has("Поки що повідомлень немає") }
    }

    @Test
    fun setupChecklistShowsServerProblem() {
        val app = TestServer.app()
        ServerState.update(app, ServerStatus("auth_required", "", 0L))
        main()
        Ui.until { Ui.has("потрібна повторна авторизація") }
        Ui.click("потрібна повторна авторизація")
        Ui.until { Ui.has("Дозавантаження з сервера (API)") && Ui.has("Push (Firebase)") }
        ServerState.reset(app)
    }

    @Test
    fun aboutShowsChannelsUpdateAndLoginReachesCode() = TestServer().use { server ->
        server.on("/api/channels", """[{"id":"ch","name":"Радар","username":"@radar","link":"","last_ts":"${System.currentTimeMillis()}"}]""")
        server.on("/api/app/latest", """{"version":"9.0","code":900,"url":"/dl","sha256":"00","size":1}""")
        server.on("/api/claude/login", """{"state":"awaiting_code","url":"${server.url}/oauth/authorize?redirect_uri=http%3A%2F%2Flocalhost%2Fcb&state=s"}""")
        server.on("/api/claude/code", """{"state":"ok","detail":"Авторизовано"}""")
        val app = TestServer.app(server)
        server.on("/api/pair", """{"state":"sent","key":"kk","device":"${Pairing.deviceId(app)}"}""")
        ServerState.update(app, ServerStatus("ok", "", 0L, claude = "offline"))
        main()
        Ui.click("Ще")
        Ui.click("Про застосунок")
        Ui.until { Ui.has("@radar") }
        Ui.click("Перевірити оновлення")
        Ui.until { Ui.has("Доступна версія 9.0") }
        Ui.screenshot(activity().window.decorView, "target/screens/test-about.png")
        Ui.click("Натисніть, щоб авторизувати")
        Ui.until { find<WebView>() != null }
        // The login page redirects with the code; the client hands it to the server.
        shadowOf(find<WebView>()!!).webViewClient.onPageStarted(find<WebView>()!!, "http://localhost/cb?code=abc&state=s", null)
        Ui.until { Ui.has("Авторизовано") }
        // The body sent to the server joins the code and the state with "#", here "abc#s".
        assertEquals("""{"code":"abc#s"}""", server.seen("/api/claude/code").single().body)
        assertFalse(server.seen("/api/claude/login").isEmpty())
        ServerState.reset(app)
    }
}
