/*
 * Turns string data maps into AiSummary values, keeps the newest accepted one in a state flow and
 * in shared preferences, and alerts the user for fresh ones. load restores the stored summary at
 * start. ingest parses a map with parse, drops it if it belongs to another home or is not newer,
 * then stores it and may post a notification or speak its text. reset clears both the flow and the
 * stored copy.
 */
package ua.quanoren.pipeline

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import ua.quanoren.App
import ua.quanoren.alarm.AlarmController
import ua.quanoren.alarm.AlarmPlayer
import ua.quanoren.alarm.Notifications

/** Holds the newest AI summary and persists it across restarts. */
object AiState {
    /**
     * Ten minutes; ingest only notifies or speaks summaries whose ts is at most this old, and it
     * compares ts with the current epoch milliseconds.
     */
    const val STALE_MS  = 10 * 60_000L
    const val ALARMS_STALE_MS = 5 * 60_000L
    /**
     * Null until load finds a decodable stored summary or ingest accepts one; reset sets it back
     * to null.
     */
    val latest = MutableStateFlow<AiSummary?>(null)
    /**
     * ignoreUnknownKeys lets stored or incoming JSON with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun sp(ctx: Context) = ctx.getSharedPreferences("ai", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        // A missing or undecodable stored value leaves latest null instead of throwing.
        latest.value = sp(ctx).getString("latest", null)
            ?.let { runCatching { json.decodeFromString<AiSummary>(it) }.getOrNull() }
    }

    /**
     * Parse a data map into an AiSummary, without any recency/dedup gating.
     * Returns null if the map is missing required fields (ts, summary).
     */
    fun parse(data: Map<String, String>): AiSummary? {
        val ts = data["ts"]?.toLongOrNull() ?: return null
        val summary = data["summary"].orEmpty().takeIf { it.isNotBlank() } ?: return null
        // A missing, malformed or non-array targets value yields an empty list, and array elements
        // that are not objects are skipped.
        val targets = runCatching {
            json.parseToJsonElement(data["targets"].orEmpty()) as JsonArray
        }.getOrNull().orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Missing or non-primitive fields become empty strings or null through str and int,
            // and an empty status becomes unknown.
            AiTarget(
                where    = o.str("where"),
                heading  = o.str("heading"),
                altitudeM = o.int("altitude_m"),
                status   = o.str("status").ifEmpty { "unknown" },
                etaMin   = o.int("eta_min"),
                note     = o.str("note"),
            )
        }
        // Defaults apply here: an empty home_threat becomes none, a blank home becomes hostomel,
        // and refreshed is true only for the exact string true. A missile_alert that is missing,
        // malformed or not a JSON object gives null.
        return AiSummary(
            ts        = ts,
            summary   = summary,
            homeThreat = data["home_threat"].orEmpty().ifEmpty { "none" },
            targets   = targets,
            incoming  = data["incoming"].orEmpty(),
            tts       = data["tts"].orEmpty(),
            missileAlert = runCatching {
                (json.parseToJsonElement(data["missile_alert"].orEmpty()) as? JsonObject)?.let { o ->
                    AiMissileAlert(
                        cls    = o.str("class"),
                        target = o.str("target"),
                        source = o.str("source"),
                        etaMin = (o["eta_min"] as? JsonPrimitive)?.intOrNull,
                        note   = o.str("note"),
                    )
                }
            }.getOrNull(),
            analysisTs = data["analysis_ts"]?.toLongOrNull(),
            refreshed  = data["refreshed"] == "true",
            home       = data["home"].orEmpty().takeIf { it.isNotBlank() } ?: "hostomel",
            homeName   = data["home_name"].orEmpty(),
            alarmColor = data["alarm_color"].orEmpty(),
            alarmText  = data["alarm_text"].orEmpty(),
            alarmsTs   = data["alarms_ts"]?.toLongOrNull(),
            attackFocus        = data["attack_focus"].orEmpty().trim(),
            attackFocusConfidence = data["attack_focus_confidence"].orEmpty(),
            homeThreatNote = data["home_threat_note"].orEmpty().trim(),
        )
    }

    /**
     * Returns an empty string for a missing key, a non-primitive value or JSON null.
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    /**
     * Null when the key is missing, the value is not a primitive, or it is not an integer.
     */
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull

    /**
     * Clearing both memory and storage means the next ingest accepts any ts for the current home.
     */
    fun reset(app: App) {
        latest.value = null
        sp(app).edit().remove("latest").apply()
    }

    /**
     * Applies a summary for the current home if it is newer than the stored one,
     * persists it and, when it is fresh and not a refresh, notifies and speaks it.
     */
    fun ingest(app: App, data: Map<String, String>) {
        val summary = parse(data) ?: return
        val homePlace = Home.current.value
        if (summary.home != homePlace.id) return   // foreign region — drop
        val cur = latest.value

        // Equal or older timestamps for the same home are dropped, so replays are ignored; with
        // cur.ts 1000, ts 1000 is dropped and 1001 is accepted.
        if (cur != null && cur.home == summary.home && summary.ts <= cur.ts) return
        latest.value = summary
        // Stored under the key load reads, so the newest summary survives a restart.
        sp(app).edit().putString("latest", json.encodeToString(summary)).apply()
        Log.i("QuanoRen", "ai summary: ${summary.homeThreat}")

        // Stale or refreshed summaries are stored silently.
        if (!summary.refreshed &&
            System.currentTimeMillis() - summary.ts <= STALE_MS) {
            // A notification is posted only for a high threat, and only while AlarmController has
            // no active value.
            if (summary.homeThreat == "high" &&
                AlarmController.active.value == null) {
                Notifications.postAi(app, summary)
            }
            // Speech also needs the aiTts preference and non-blank tts text, and it is skipped
            // while AlarmController has an active value.
            if (app.prefs.aiTts && summary.tts.isNotBlank() && AlarmController.active.value == null)
                AlarmPlayer.speakInfo(app, summary.tts)
        }
    }

}
