/*
 * Runs the app's pure rules as plain JUnit tests: alert levels from places and missiles, area-tree
 * lookup and search, server message and status parsing, alarm merging, message filters, OAuth
 * redirect capture and alarm-day parsing. One AreaTree, built per test instance from a JSON array,
 * feeds the policy and tree tests. The place helper makes hits that differ only by id and
 * severity. Each test calls the rule directly and compares the value it returns.
 */
package ua.quanoren.pipeline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.quanoren.alarm.AlarmAction
import ua.quanoren.alarm.AlarmMerge
import ua.quanoren.analyzer.AnalysisResult
import ua.quanoren.analyzer.Flags
import ua.quanoren.analyzer.Level
import ua.quanoren.analyzer.PlaceHit
import ua.quanoren.data.MessageEntity
import ua.quanoren.ui.Filters
import ua.quanoren.ui.MessageUi

/** Pure rules the jobs rest on (no Android needed). */
class RulesTest {
    /**
     * The fixture holds a normal oblast > raion > settlement chain, a macro area reached through a
     * settlement's macro list, two raions that name each other as parent, an object with no id, a
     * bare number and a landmark with a blank name, so each case below has data to hit.
     */
    private val tree = AreaTree(AreaTree.parse("""[
        {"id":"oblast","name":"Київська область","type":"oblast"},
        {"id":"raion","name":"Бучанський район","type":"raion","parent":"oblast"},
        {"id":"hostomel","name":"Гостомель","type":"settlement","parent":"raion","lat":"50.5","lon":"30.2","macro":["north"]},
        {"id":"bucha","name":"Буча","type":"settlement","parent":"raion"},
        {"id":"north","name":"Північ","type":"macro","parent":"oblast"},
        {"id":"loop_a","name":"A","type":"raion","parent":"loop_b"},
        {"id":"loop_b","name":"B","type":"raion","parent":"loop_a"},
        {"name":"без id"}, 5, {"id":"blank","name":" ","type":"landmark","parent":"raion"}
    ]"""))

    /**
     * The id is passed twice and the other arguments stay fixed, so the policy tests can change
     * only the id and the optional severity.
     */
    private fun place(id: String, severity: String? = null) = PlaceHit(id, id, 50.0, 30.0, "", 1.0, "at", severity)

    @Test
    fun decideTakesStrictestOfPlaceAndAncestorsAndEscalatesHomeNotice() {
        val high = AnalysisResult(Level.WARN, places = listOf(place("hostomel")))   // no altitude: notice
        val low = high.copy(flags = Flags(descending = true))                       // danger
        // Only the raion is set to RED; at() returns OFF for every other id, including hostomel
        // itself.
        val setting = mapOf("raion" to PlaceAlert.RED)
        fun at(id: String) = setting[id] ?: PlaceAlert.OFF
        // Hostomel is OFF but its ancestor raion is RED, so danger plus RED gives CRITICAL.
        assertEquals(Level.CRITICAL, AlertPolicy.decide(low, tree = tree) { at(it) }!!.level)
        assertEquals(Level.WARN, AlertPolicy.decide(high, tree = tree) { at(it) }!!.level)
        // Setting home to the raion lifts a notice over a point under it from WARN to CRITICAL.
        assertEquals(Level.CRITICAL, AlertPolicy.decide(high, home = "raion", tree = tree) { at(it) }!!.level)
        // Listing hostomel in highPlaces keeps it at WARN even under the home area.
        assertEquals(Level.WARN, AlertPolicy.decide(high.copy(highPlaces = listOf("hostomel")), home = "raion", tree = tree) { at(it) }!!.level)
        // YELLOW caps even a danger hit at WARN; with no tree, only the place's own setting is
        // read.
        assertEquals(Level.WARN, AlertPolicy.decide(low) { PlaceAlert.YELLOW }!!.level)
        // A shot-down report gives null, not a level, even under RED.
        assertNull(AlertPolicy.decide(low.copy(kind = "down")) { PlaceAlert.RED })
        assertNull(AlertPolicy.decide(low) { PlaceAlert.OFF })
        // An explicit severity wins over the flags; altitude at 1500 m is still low.
        assertEquals(Level.WARN, AlertPolicy.decide(low.copy(places = listOf(place("x", "notice")))) { PlaceAlert.RED }!!.level)
        assertEquals("danger", AlertPolicy.severityOf(place("x"), high.copy(flags = Flags(altitudeM = 1500))))
        // One metre above 1500 the same place turns to notice.
        assertEquals("notice", AlertPolicy.severityOf(place("x"), high.copy(flags = Flags(altitudeM = 1501))))
    }

    @Test
    fun missileLevelWithAndWithoutScale() {
        // This base missile carries only INFO, so any higher result below comes from the place
        // setting.
        val m = AnalysisResult(Level.INFO, missile = "ballistic", missileTarget = "kyiv", missilePhase = "inbound")
        // RED lifts the inbound missile to WARN, not to CRITICAL.
        assertEquals(Level.WARN, AlertPolicy.missileLevel(m, PlaceAlert.RED))
        assertEquals(Level.CRITICAL, AlertPolicy.missileLevel(m.copy(level = Level.CRITICAL), PlaceAlert.RED))
        // YELLOW caps a CRITICAL missile at WARN.
        assertEquals(Level.WARN, AlertPolicy.missileLevel(m.copy(level = Level.CRITICAL), PlaceAlert.YELLOW))
        assertEquals(Level.NONE, AlertPolicy.missileLevel(m, PlaceAlert.OFF))
        // The launch phase gives NONE even under RED.
        assertEquals(Level.NONE, AlertPolicy.missileLevel(m.copy(missilePhase = "launch"), PlaceAlert.RED))
        // The threat phase with another target still gives WARN here.
        assertEquals(Level.WARN, AlertPolicy.missileLevel(m.copy(missilePhase = "threat", missileTarget = "lviv"), PlaceAlert.RED))
        val scaled = m.copy(missileScale = true, missileAlarm = true)
        // For a scaled alarm missile, inZone decides: RED in the zone gives CRITICAL and out of
        // the zone gives NONE.
        assertEquals(Level.CRITICAL, AlertPolicy.missileLevel(scaled, PlaceAlert.RED, inZone = true))
        assertEquals(Level.WARN, AlertPolicy.missileLevel(scaled, PlaceAlert.YELLOW, inZone = true))
        assertEquals(Level.NONE, AlertPolicy.missileLevel(scaled, PlaceAlert.RED, inZone = false))
        // A yellow colour caps a scaled missile at WARN under RED.
        assertEquals(Level.WARN, AlertPolicy.missileLevel(scaled.copy(missileColor = "yellow"), PlaceAlert.RED))
        // Zone: home or a watched point under a named area.
        assertTrue(AlertPolicy.inMissileZone(listOf("raion"), "hostomel", emptyList(), tree))
        // North is not under the raion and home is null, so nothing lies in the zone.
        assertFalse(AlertPolicy.inMissileZone(listOf("raion"), null, listOf("north"), tree))
        // Personal level: INFO floor; a scaled red missile counts even outside the zone unless switched off.
        val red = scaled.copy(missileAlarm = false, missileColor = "red")
        assertEquals(Level.INFO, AlertPolicy.personalLevel(AnalysisResult(Level.WARN), { PlaceAlert.RED }, null, tree, { false }) { PlaceAlert.RED })
        // A scaled red missile reaches CRITICAL when the first setting is YELLOW and the last is
        // OFF.
        assertEquals(Level.CRITICAL, AlertPolicy.personalLevel(red, { PlaceAlert.YELLOW }, null, tree, { false }) { PlaceAlert.OFF })
        // With the first setting OFF, the same missile falls to the INFO floor.
        assertEquals(Level.INFO, AlertPolicy.personalLevel(red, { PlaceAlert.OFF }, null, tree, { false }) { PlaceAlert.OFF })
    }

    @Test
    fun areaTreeAncestorsPointsSearchAndParse() {
        // Ancestors run nearest first, up to the oblast.
        assertEquals(listOf("raion", "oblast"), tree.ancestors("hostomel"))
        // In the parent loop the walk stops after one step instead of cycling.
        assertEquals(listOf("loop_b"), tree.ancestors("loop_a"))
        assertEquals(setOf("north", "oblast"), tree.macros("hostomel"))
        // Points under the raion include the landmark but not the raion itself.
        assertEquals(setOf("hostomel", "bucha", "blank"), tree.pointsUnder("raion").map { it.id }.toSet())
        assertEquals(listOf("hostomel"), tree.pointsUnder("north").map { it.id })
        // A point counts as under itself.
        assertEquals(listOf("bucha"), tree.pointsUnder("bucha").map { it.id })
        assertEquals(mapOf("hostomel" to "north"), tree.watchedPoints(listOf("north")))
        // Watching both areas, bucha maps to the raion, the only one that covers it.
        assertEquals("raion", tree.watchedPoints(listOf("north", "raion"))["bucha"])
        // Entries without an id or not objects are skipped; a blank name falls back to the id.
        assertEquals(8, tree.list.size)
        assertEquals("blank", tree.byId["blank"]!!.name)
        // Search: name prefix first (raion before settlement at the same tier), then the consonant skeleton.
        assertEquals(listOf("raion", "bucha"), tree.search("Буч").map { it.id })
        // The misspelt vowel still matches by consonants.
        assertEquals(listOf("hostomel"), tree.search("гастомель").map { it.id })
        // A term matches a word inside a many-word name.
        assertEquals(listOf("oblast"), tree.search("област").map { it.id })
        assertTrue(tree.search("  ").isEmpty())
    }

    @Test
    fun serverProtocolDefaultsBooleansPlacesAndSpans() {
        // A message without an id yields null.
        assertNull(ServerProtocol.parseMessage(mapOf("text" to "t")))
        // Place b lacks lon and c lacks id, so only a is kept. The span [2,3] becomes 2 to 5
        // (start plus length), and the malformed span is dropped.
        val a = ServerProtocol.parseMessage(mapOf("id" to "1", "text" to "t", "kind" to " ", "descent" to "1", "down" to "yes",
            "places" to """[{"id":"a","lat":1,"lon":2},{"id":"b","lat":1},{"name":"c","lat":1,"lon":2}]""",
            "spans" to """[[2,3,"place"],["x",1]]""", "missile_color" to ""))!!.analysis
        assertEquals(Level.NONE, a.level)
        assertEquals("other", a.kind)
        // "1" reads as true while "yes" reads as false.
        assertTrue(a.flags.descending)
        assertFalse(a.flags.shotDown)
        assertEquals(listOf("a"), a.places.map { it.id })
        assertEquals("a", a.places.single().name)
        assertEquals(listOf(ua.quanoren.analyzer.TextSpan(2, 5, "place")), a.spans)
        // An empty missile_color still turns on missileScale; case b has no such key and gets
        // false.
        assertTrue(a.missileScale)
        val b = ServerProtocol.parseMessage(mapOf("id" to "1", "text" to "t", "level" to "warn", "kind" to "impact", "raid" to "null"))!!.analysis
        assertEquals(Level.WARN, b.level)
        assertTrue(b.impact)
        // The string "null" parses to a real null.
        assertNull(b.raid)
        assertFalse(b.missileScale)
        // Only the first sentence of the detail is kept, ending in a full stop. With no telegram
        // field, telegram still reads "error".
        val st = ServerProtocol.parseStatus(mapOf("claude_detail" to "Вийшов з акаунта Запустіть: login"))
        assertEquals("error", st.telegram)
        assertEquals("Вийшов з акаунта.", st.claudeDetail)
    }

    @Test
    fun alarmMergeDecisions() {
        val ids = setOf("a")
        // The same ids still START when the active alarm was silenced by a shot-down report.
        assertEquals(AlarmAction.START, AlarmMerge.decide(ids, 0, emptySet(), ids, 10, 5, activeSilencedByDown = true))
        // An active alarm with different ids gives MERGE.
        assertEquals(AlarmAction.MERGE, AlarmMerge.decide(ids, 0, emptySet(), setOf("b"), 10, 5))
        // With no active alarm, a recent set covering the new ids gives CONFIRM at 8 but START at
        // 1, and START for new ids outside the set or for none.
        assertEquals(AlarmAction.CONFIRM, AlarmMerge.decide(null, 8, setOf("a", "b"), ids, 10, 5))
        assertEquals(AlarmAction.START, AlarmMerge.decide(null, 1, setOf("a"), ids, 10, 5))
        assertEquals(AlarmAction.START, AlarmMerge.decide(null, 8, setOf("a"), setOf("a", "c"), 10, 5))
        assertEquals(AlarmAction.START, AlarmMerge.decide(null, 8, setOf("a"), emptySet(), 10, 5))
    }

    @Test
    fun filtersAndAcrossFacetsOrWithin() {
        fun ui(level: Level, kind: String = "threat", channel: String = "A", missile: String = "") = MessageUi(
            MessageEntity(channel = channel, text = "", ts = 0, receivedAt = 0, level = level.name, analysisJson = "{}", source = "s"),
            AnalysisResult(level, kind = kind, missile = missile, places = listOf(place("p"))), emptyList())
        val mine: (String) -> Boolean = { it == "p" }
        // Keys in one facet combine with OR: red or yellow admits WARN.
        assertTrue(Filters.matches(ui(Level.WARN), setOf("lvl:red", "lvl:yellow"), mine))
        // Facets combine with AND, so a WARN non-missile fails the missile key.
        assertFalse(Filters.matches(ui(Level.WARN), setOf("lvl:red", "type:missile"), mine))
        assertTrue(Filters.matches(ui(Level.CRITICAL, missile = "cruise"), setOf("lvl:red", "type:missile"), mine))
        // A shot-down report counts as green even at CRITICAL, but not as info at INFO.
        assertTrue(Filters.matches(ui(Level.CRITICAL, kind = "down"), setOf("lvl:green"), mine))
        assertFalse(Filters.matches(ui(Level.INFO, kind = "down"), setOf("lvl:info"), mine))
        assertTrue(Filters.matches(ui(Level.INFO, channel = "B"), setOf(Filters.channelKey("B"), "type:mine"), mine))
        // An unknown level key matches nothing.
        assertFalse(Filters.matches(ui(Level.INFO), setOf("lvl:unknown"), mine))
    }

    @Test
    fun oauthCaptureTakesCodeOnlyFromTheRedirect() {
        val r = "https://x.test/cb"
        // The redirect_uri query value is URL-decoded.
        assertEquals("https://x.test/cb", OAuthCapture.redirectUri("https://a.test/auth?redirect_uri=https%3A%2F%2Fx.test%2Fcb"))
        // The state is appended to the code after "#".
        assertEquals("abc#s1", OAuthCapture.extract("https://x.test/cb?code=abc&state=s1", r))
        // A trailing slash on the path is accepted, and the fragment is appended the same way.
        assertEquals("abc#frag", OAuthCapture.extract("https://x.test/cb/?code=abc#frag", r))
        // With no expected redirect, this callback URL still yields the bare code.
        assertEquals("abc", OAuthCapture.extract("https://other.test/oauth/code/callback?code=abc", null))
        assertNull(OAuthCapture.extract("https://other.test/cb?code=abc", r))
        // A code of "true" is rejected.
        assertNull(OAuthCapture.extract("https://x.test/cb?code=true", r))
    }

    @Test
    fun alarmDaysParseAndHm() {
        // Only the first day survives: the second lacks a date, the third lacks day_end.
        val days = AlarmDays.parse("""[{"date":"2026-12-01","day_start":1,"day_end":2.0e3,"has_data":"false",
            "spans":[{"from":1,"to":2},{"from":3,"to":4,"level":"yellow"},{"from":5}],"total":{"red_s":60}},
            {"day_start":1,"day_end":2},{"date":"2026-12-02","day_start":1}]""")
        val d = days.single()
        // 2.0e3 is read as 2000.
        assertEquals(2000L, d.dayEnd)
        assertFalse(d.hasData)
        // A span without a level counts as red, yellow does not, and a span without "to" is
        // dropped.
        assertEquals(listOf(true, false), d.spans.map { it.red })
        assertEquals(60L, d.redS)
        // A missing total field reads as 0.
        assertEquals(0L, d.alarmS)
        assertTrue(AlarmDays.parse("{}").isEmpty())
        // 18720 s is 5 h 12 min; 59 s rounds down to 0:00.
        assertEquals("5:12", AlarmDays.hm(18_720))
        assertEquals("0:00", AlarmDays.hm(59))
    }
}
