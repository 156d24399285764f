package ua.quanoren

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import ua.quanoren.pipeline.AlertPolicy
import ua.quanoren.pipeline.Areas
import ua.quanoren.pipeline.HomePlace
import ua.quanoren.pipeline.PlaceAlert
import ua.quanoren.pipeline.WatchedPlace

class Prefs(private val ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("quanoren", Context.MODE_PRIVATE)

    init {
        // One-time switch of the stored server address to the current default.
        if (!sp.getBoolean("server_moved_v2", false)) {
            // Runs before any getter, so the first serverUrl read in a process already sees the
            // new address; the flag stops later user edits being overwritten.
            sp.edit().putString("server_url", DEFAULT_SERVER_URL).putBoolean("server_moved_v2", true).apply()
        }
    }

    /**
     * Moment the app was first installed — the earliest of the package install
     * time and a value we have recorded ourselves (`installed_at`).
     *
     * If neither is known, the current time is recorded as `installed_at`.
     */
    val installedAt: Long by lazy {
        // A failing package lookup counts as unknown (0) rather than aborting the lazy init.
        val packageTime = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).firstInstallTime
        }.getOrDefault(0L)
        val recorded = sp.getLong("installed_at", 0L)
        // Zero values mean unknown and are dropped; e.g. package 1000 and recorded 900 gives 900.
        // Only when both are unknown is now stored, so later reads keep that moment.
        listOf(packageTime, recorded).filter { it > 0L }.minOrNull()
            ?: System.currentTimeMillis().also { sp.edit().putLong("installed_at", it).apply() }
    }

    // "Loud" = airRaid/tts on the weak/warning channels. Default ON.
    var warnLoud: Boolean
        get() = sp.getBoolean("warn_loud", true)
        set(v) = sp.edit().putBoolean("warn_loud", v).apply()
    /** Alarm sound loudness 0..100. */
    var alarmVolumePct: Int
        get() = sp.getInt("alarm_volume_pct", 100)
        set(v) = sp.edit().putInt("alarm_volume_pct", v).apply()
    /** How long the alarm keeps sounding before auto-muting (s). */
    var alarmSoundLimitS: Int
        get() = sp.getInt("alarm_sound_limit_s", 60)
        set(v) = sp.edit().putInt("alarm_sound_limit_s", v).apply()
    /** Message-feed retention in days. */
    var retentionDays: Int
        get() = sp.getInt("retention_days", 7)
        set(v) = sp.edit().putInt("retention_days", v).apply()

    // The API/WebSocket server base URL (stored trimmed).
    var serverUrl: String
        get() = sp.getString("server_url", DEFAULT_SERVER_URL)!!
        set(v) = sp.edit().putString("server_url", v.trim()).apply()

    /** ms of the last backfill pull. 0 = none yet. */
    var backfillSince: Long
        get() = sp.getLong("backfill_since", 0L)
        set(v) = sp.edit().putLong("backfill_since", v).apply()

    /** Per-watched-place alert level. Derived from the chosen areas + an
     *  on/off switch each; disabled or in a dropped area ⇒ OFF. Before the
     *  area list has loaded we treat the catalog defaults as the only areas. */
    fun placeAlert(id: String): PlaceAlert {
        // An empty area tree means the area list has not loaded yet, so membership is judged
        // against the catalog places alone.
        val areas = if (Areas.tree.value.isEmpty) {
            AlertPolicy.PLACES.any { it.id == id }
        } else id in Areas.watchedPoints.value
        // Both membership and the switch must hold; the stored level is kept either way so it
        // returns when the place is re-enabled.
        return if (areas && placeEnabled(id)) placeLevel(id) else PlaceAlert.OFF
    }
    /** A place's on/off switch, INDEPENDENT of its area-membership. Persisted
     *  in its own `place_<id>_on` key (default = on) — NOT derived from the
     *  area list, so it survives the user removing the area from Settings
     *  (level stays separate in `_level`). Keyed only on id. */
    fun placeEnabled(id: String) = sp.getBoolean("place_${id}_on", true)
    /** The ids of the watched points, as one persisted set (`watch_areas`) —
     *  independent of the catalog. On first ever read, migrate the legacy
     *  per-place statuses (the old `PLACES`) so nothing resets. */
    var watchAreas: Set<String>
        get() {
            // A copy is returned because the set SharedPreferences hands back must not be modified
            // by callers.
            sp.getStringSet("watch_areas", null)?.let { return it.toSet() }
            // First-ever read: the watch set is the catalog places whose
            // stored switch is on (defaulting to on unless the place's default is OFF).
            val migrated = AlertPolicy.PLACES.filter { sp.getBoolean("place_${it.id}_on", it.default != PlaceAlert.OFF) }.map { it.id }.toSet()
            // Persisting the migrated set makes this branch run only once; later reads take the
            // stored set even if the catalog changes.
            sp.edit().putStringSet("watch_areas", migrated).apply()
            return migrated
        }
        set(v) { sp.edit().putStringSet("watch_areas", v.toSet()).apply(); alertSettings.value++ }
    /**
     * Every setter that changes alert behaviour bumps alertSettings so collectors can rebuild
     * notification channels.
     */
    fun setPlaceEnabled(id: String, on: Boolean) {
        sp.edit().putBoolean("place_${id}_on", on).apply()
        alertSettings.value++
    }
    fun placeLevel(id: String): PlaceAlert {
        // A catalog default of OFF is not used as a level, since OFF is expressed by the switch;
        // unknown ids and OFF defaults fall back to YELLOW.
        val def = AlertPolicy.PLACES.find { it.id == id }?.default ?.takeIf { it != PlaceAlert.OFF } ?: PlaceAlert.YELLOW
        // An unknown or corrupted stored name fails valueOf and falls back to the default instead
        // of throwing.
        return sp.getString("place_${id}_level", null)?.let { runCatching { PlaceAlert.valueOf(it) }.getOrNull() } ?: def
    }
    fun setPlaceLevel(id: String, v: PlaceAlert) {
        sp.edit().putString("place_${id}_level", v.name).apply()
        alertSettings.value++
    }

    /** The ruleset version the client last matched. Empty "" = not fetched yet. */
    var rulesVersion: String
        get() = sp.getString("rules_version", "")!!
        set(v) { sp.edit().putString("rules_version", v).apply() }

    /** The rules version `resync()` last rebuilt for, persisted so it survives
     *  process restarts. Empty "" = never. */
    var resyncHandled: String
        get() = sp.getString("resync_handled", "")!!
        set(v) { sp.edit().putString("resync_handled", v).apply() }

    /** Missile/drone danger level for an activity class: its level when
     *  the class is enabled, OFF otherwise. */
    fun missileAlert(cls: String): PlaceAlert =
        if (missileEnabled(cls)) missileLevel(cls) else PlaceAlert.OFF

    /** Raw MIGRATED legacy missile value (`missile_<cls>`), or null if the user
     *  never tuned this class under the old single-knob scheme. */
    private fun legacyMissile(cls: String): PlaceAlert? =
        sp.getString("missile_$cls", null)?.let { runCatching { PlaceAlert.valueOf(it) }.getOrNull() }

    /** Per-class switch in its own `missile_<cls>_on`. DEFAULT = carry the old
     *  single level forward: old OFF ⇒ off; anything else or never tuned ⇒ on. */
    fun missileEnabled(cls: String): Boolean {
        val legacy = legacyMissile(cls)
        // The dedicated switch wins once written; until then a legacy OFF maps to disabled, and a
        // missing or any other legacy value maps to enabled.
        return sp.getBoolean("missile_${cls}_on", legacy == null || legacy != PlaceAlert.OFF)
    }
    fun setMissileEnabled(cls: String, on: Boolean) {
        sp.edit().putBoolean("missile_${cls}_on", on).apply()
        alertSettings.value++
    }
    /** Severity, kept even when off so re-enabling restores it. */
    fun missileLevel(cls: String): PlaceAlert =
        sp.getString("missile_${cls}_level", null)
            ?.let { runCatching { PlaceAlert.valueOf(it) }.getOrNull() }
            ?: legacyMissile(cls)?.takeIf { it != PlaceAlert.OFF }
            ?: PlaceAlert.RED
    fun setMissileLevel(cls: String, v: PlaceAlert) {
        sp.edit().putString("missile_${cls}_level", v.name).apply()
        alertSettings.value++
    }

    /** One home per user: id|name|lat|lon, or null if unset. */
    var home: HomePlace?
        get() {
            val s = sp.getString("home", null) ?: return null
            val p = s.split('|')
            // Fewer than four fields is treated as no home at all.
            if (p.size < 4) return null
            // A malformed coordinate makes the whole home read as unset rather than throwing.
            return HomePlace(p[0], p[1], p[2].toDoubleOrNull() ?: return null, p[3].toDoubleOrNull() ?: return null)
        }
        set(v) {
            // A pipe in the name is replaced with a space so the four-field split on read stays
            // aligned; null removes the key.
            sp.edit().putString("home", v?.let { "${it.id}|${it.name.replace("|", " ")}|${it.lat}|${it.lon}" }).apply()
        }
    var homeTopic: String?
        get() = sp.getString("home_topic", null)
        set(v) { sp.edit().putString("home_topic", v).apply() }

    /** Home push registration state. `home_registered_at` (0 = not yet
     *  registered); `home_inactive` holds the detail of a registration
     *  failure (null = none). */
    var homeRegisteredAt: Long
        get() = sp.getLong("home_registered_at", 0L)
        set(v) { sp.edit().putLong("home_registered_at", v).apply() }
    /**
     * Null clears the key, meaning no registration failure.
     */
    var homeInactiveDetail: String?
        get() = sp.getString("home_inactive", null)
        set(v) { sp.edit().putString("home_inactive", v).apply() }

    /** Auto-update checker state: when the update check last ran, and the
     *  remote versionCode we already notified about. */
    var updateCheckedAt: Long
        get() = sp.getLong("update_checked_at", 0L)
        set(v) { sp.edit().putLong("update_checked_at", v).apply() }
    /**
     * Zero means no update has been notified yet.
     */
    var updateNotifiedCode: Int
        get() = sp.getInt("update_notified_code", 0)
        set(v) { sp.edit().putInt("update_notified_code", v).apply() }

    /**
     * A copy of the stored set is returned so callers never modify the instance SharedPreferences
     * keeps.
     */
    var feedFilter: Set<String>
        get() = sp.getStringSet("feed_filter", emptySet())!!.toSet()
        set(v) = sp.edit().putStringSet("feed_filter", v).apply()

    /** Collapse state of the "Зведення ШІ" block. 'false' = expanded. */
    var aiCollapsed: Boolean
        get() = sp.getBoolean("ai_collapsed", false)
        set(v) = sp.edit().putBoolean("ai_collapsed", v).apply()

    /** Read the AI summary digest aloud. Default OFF. */
    var aiTts: Boolean
        get() = sp.getBoolean("ai_tts", false)
        set(v) = sp.edit().putBoolean("ai_tts", v).apply()

    /** Speak the AI alert message aloud. Default ON. */
    var aiAlertLoud: Boolean
        get() = sp.getBoolean("ai_alert_loud", true)
        set(v) = sp.edit().putBoolean("ai_alert_loud", v).apply()

    /** Play important (non-alarm) notifications via TTS. Default ON. */
    var ttsEnabled: Boolean
        get() = sp.getBoolean("tts_enabled", true)
        set(v) = sp.edit().putBoolean("tts_enabled", v).apply()

    /** Allow vibration for important (non-alarm) notifications. Default ON. */
    var vibrationEnabled: Boolean
        get() = sp.getBoolean("vibration_enabled", true)
        set(v) = sp.edit().putBoolean("vibration_enabled", v).apply()

    /** true once the installed `critical` channel has been recreated. */
    var criticalRecreated: Boolean
        get() = sp.getBoolean("critical_recreated", false)
        set(v) = sp.edit().putBoolean("critical_recreated", v).apply()

    /** The `critical` channel id in use. Default `critical_1`. */
    var criticalChannelId: String
        get() = sp.getString("critical_channel", "critical_1")!!
        set(v) { sp.edit().putString("critical_channel", v).apply() }

    /** Bumped whenever a channel-affecting setting changes (watched areas,
     *  per-place switch/severity, class switch/severity). */
    val alertSettings = MutableStateFlow(0)
}
