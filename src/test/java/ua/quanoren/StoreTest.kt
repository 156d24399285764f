/*
 * Checks message storage. Server pushes enter the database through app.pipeline.ingestServer and
 * come out through MainViewModel.messages. Cleanup removes rows by retention days.
 */
package ua.quanoren

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ua.quanoren.analyzer.Level
import ua.quanoren.data.MessageEntity
import ua.quanoren.ui.MainViewModel

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * One message push for a single place, Оболонь, carrying one span [4,7] tagged "place"; level
     * defaults to WARN.
     */
    private fun push(id: String, text: String, ts: Long, level: String = "WARN") = mapOf(
        "type" to "message", "id" to id, "channel" to "Радар", "text" to text, "ts" to ts.toString(),
        "level" to level, "kind" to "threat",
        "places" to """[{"id":"obolon","name":"Оболонь","lat":50.51,"lon":30.49}]""",
        "spans" to "[[4,7,\"place\"]]",
    )

    @Test
    fun serverMessageIsStoredShownAndUpdatedInPlace() {
        val app = TestServer.app()
        val now = System.currentTimeMillis()
        // Old message: not alerting, stored because insertAfter is 0.
        assertTrue(runBlocking { app.pipeline.ingestServer(push("c:1", "Над Оболонню шахед", now - 3_600_000)) })
        val vm = MainViewModel(app)
        // Starts a collector so vm.messages keeps receiving values while Ui.until polls it.
        vm.viewModelScope.launch { vm.messages.collect {} }
        Ui.until { vm.messages.value.isNotEmpty() }
        val row = vm.messages.value.single()
        assertEquals(Level.WARN, row.analysis.level)
        assertEquals("obolon", row.analysis.places.single().id)
        assertEquals(listOf(4 until 11), row.spans)
        // Same server id again: updated, not duplicated.
        assertFalse(runBlocking { app.pipeline.ingestServer(push("c:1", "Над Оболонню 2 шахеди", now - 3_600_000, "CRITICAL")) })
        Ui.until { vm.messages.value.singleOrNull()?.entity?.text == "Над Оболонню 2 шахеди" }
        assertEquals("CRITICAL", vm.messages.value.single().entity.level)
    }

    @Test
    fun cleanupRemovesOnlyRowsPastRetention() {
        val app = TestServer.app()
        val dao = app.db.messages()
        val now = System.currentTimeMillis()
        fun row(ts: Long) = MessageEntity(channel = "c", text = "t$ts", ts = ts, receivedAt = ts, level = "INFO", analysisJson = "{}", source = "test")
        runBlocking { dao.insert(row(now - 8 * 86_400_000L)); dao.insert(row(now - 6 * 86_400_000L)) }
        app.prefs.retentionDays = 7
        assertEquals(1, runBlocking { app.cleanupOld() })
        app.prefs.retentionDays = 0
        assertEquals(0, runBlocking { app.cleanupOld() })
        assertEquals(now - 6 * 86_400_000L, runBlocking { dao.lastPerChannel() }.single().lastAt)
    }
}
