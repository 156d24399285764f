/*
 * Requests a window of per-day alarm records for one area from the configured server on the IO
 * dispatcher and turns the JSON array into AlarmDay values. load maps the HTTP status to a Result
 * and hands a 200 body to parse, which drops malformed entries or spans one by one. The field
 * helpers read every primitive as text, so numbers and booleans may arrive quoted or bare.
 */
package ua.quanoren.pipeline

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ua.quanoren.App

/**
 * Fetches alarm-day totals for one area from the pipeline server and parses the response.
 */
object AlarmDays {

    /**
     * Fixed zone used by today(), so the date does not depend on the device's default zone.
     */
    val KYIV: ZoneId = ZoneId.of("Europe/Kyiv")

    /** This device's current "today" in the Kyiv timezone. */
    fun today(): LocalDate = LocalDate.now(KYIV)

    sealed interface Result {
        data class Days(val days: List<AlarmDay>) : Result
        data class Error(val message: String) : Result
        data object NoData : Result
    }

    /** Fetches [count] days ending at [to] for [area]. Returns [Result.NoData] when the server
     *  URL is blank or the server answers 404, [Result.Error] on any other failure. */
    suspend fun load(app: App, area: String, to: LocalDate, count: Int): Result =
        withContext(Dispatchers.IO) {
            // Trailing slashes are trimmed so appending "/api/..." never doubles the slash, e.g. "
            // host/ " becomes "host".
            val base = app.prefs.serverUrl.trim().trimEnd('/')
            if (base.isEmpty()) return@withContext Result.NoData
            try {
                // Only area needs encoding; LocalDate prints as yyyy-MM-dd and count as a plain
                // integer.
                val url = "$base/api/alarms/days?area=${URLEncoder.encode(area, "UTF-8")}" +
                    "&to=$to&count=$count"
                // A non-HTTP scheme makes this cast throw, which the outer catch reports as Error.
                val conn = URL(url).openConnection() as HttpURLConnection
                ClientInfo.apply(conn)
                try {
                    // Milliseconds; an expired timeout throws and ends as Error.
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 20_000
                    conn.setRequestProperty("Accept", "application/json")
                    // Reading responseCode sends the request, so timeouts and headers must be set
                    // before it.
                    when (val code = conn.responseCode) {
                        200 -> {
                            val body = conn.inputStream.bufferedReader().use { it.readText() }
                            Result.Days(parse(body))
                        }
                        HttpURLConnection.HTTP_NOT_FOUND -> Result.NoData
                        else -> Result.Error("HTTP $code")
                    }
                } finally {
                    // Runs even when parse throws, so the connection is always released.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.w("QuanoRen", "alarm days failed", e)
                // Some exceptions have a null message, so the class name stands in.
                Result.Error(e.message ?: e.javaClass.simpleName)
            }
        }

    /** Parses the /api/alarms/days response array. Malformed entries are skipped individually
     *  rather than failing the whole response. */
    fun parse(text: String): List<AlarmDay> {
        // A non-array top level yields an empty list; invalid JSON throws and load reports Error.
        val arr = Json.parseToJsonElement(text) as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            // A missing total becomes an empty object, so all three totals fall back to 0.
            val total = obj["total"] as? JsonObject ?: JsonObject(emptyMap())
            // Spans lacking numeric from or to are dropped; any level other than "yellow", even a
            // missing one, counts as red.
            val spans = (obj["spans"] as? JsonArray).orEmpty().mapNotNull { s ->
                val so = s as? JsonObject ?: return@mapNotNull null
                AlarmSpan(
                    from = longField(so, "from") ?: return@mapNotNull null,
                    to = longField(so, "to") ?: return@mapNotNull null,
                    red = stringField(so, "level") != "yellow",
                )
            }
            // Skipped when date is blank or day_start/day_end are missing; now falls back to the
            // device clock.
            AlarmDay(
                date = stringField(obj, "date").ifBlank { return@mapNotNull null },
                area = stringField(obj, "area"),
                region = stringField(obj, "region"),
                dayStart = longField(obj, "day_start") ?: return@mapNotNull null,
                dayEnd = longField(obj, "day_end") ?: return@mapNotNull null,
                now = longField(obj, "now") ?: System.currentTimeMillis(),
                complete = stringField(obj, "complete") == "true",
                hasData = stringField(obj, "has_data") != "false",
                spans = spans,
                redS = longField(total, "red_s") ?: 0L,
                yellowS = longField(total, "yellow_s") ?: 0L,
                alarmS = longField(total, "alarm_s") ?: 0L,
            )
        }
    }

    /**
     * Missing, null or non-primitive values read as "", so callers compare strings without null
     * checks.
     */
    private fun stringField(obj: JsonObject, key: String): String =
        (obj[key] as? JsonPrimitive)?.contentOrNull ?: ""

    /** Numbers are read via Double so that forms like 1.53e12 parse as well. */
    private fun longField(obj: JsonObject, key: String): Long? =
        stringField(obj, key).toDoubleOrNull()?.toLong()

    /** "5:12" — whole hours and zero-padded minutes. */
    fun hm(seconds: Long): String {
        // For 18720 s, h is 5 and m is 720/60 = 12, giving "5:12"; leftover seconds are dropped.
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return "%d:%02d".format(h, m)
    }
}
