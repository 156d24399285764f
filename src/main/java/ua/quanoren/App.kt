/*
 * Application subclass that owns the app-wide database, preferences and pipeline, each built
 * lazily on first access, plus one coroutine scope for background work. On start it publishes
 * itself as instance, creates notification channels, starts Guard and synchronously loads the
 * saved state of several pipeline objects. Only then do server sync, update check and home
 * registration run concurrently in appScope.
 */
package ua.quanoren

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.quanoren.alarm.AlarmPlayer
import ua.quanoren.alarm.Notifications
import ua.quanoren.data.AppDatabase
import ua.quanoren.listener.Guard
import ua.quanoren.pipeline.AiState
import ua.quanoren.pipeline.Areas
import ua.quanoren.pipeline.ChannelLinks
import ua.quanoren.pipeline.Home
import ua.quanoren.pipeline.Pairing
import ua.quanoren.pipeline.Pipeline
import ua.quanoren.pipeline.Push
import ua.quanoren.pipeline.ServerApi
import ua.quanoren.pipeline.ServerState
import ua.quanoren.pipeline.Updater

/** Адреса сервера за замовчуванням. */
const val DEFAULT_SERVER_URL = "https://alerts-server.example"

class App : Application() {
    val db: AppDatabase by lazy { AppDatabase.create(this) }
    val prefs: Prefs by lazy { Prefs(this) }
    val pipeline: Pipeline by lazy { Pipeline(this) }
    /**
     * SupervisorJob keeps one failed child, such as a sync, from cancelling the others or the
     * scope itself.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Set first, so instance is initialized before any later step runs; reading it earlier
        // throws UninitializedPropertyAccessException.
        instance = this
        Notifications.ensureChannels(this)
        Guard.ensureChannels(this)
        Guard.start(this)
        ServerState.load(this)
        Pairing.load(this)
        ChannelLinks.load(this)
        Areas.load(this)
        Home.load(this)
        AiState.load(this)
        Push.subscribe(this)
        appScope.launch { ServerApi.sync(this@App) }
        appScope.launch { Updater.check(this@App) }
        appScope.launch { Home.register(this@App) }
        AlarmPlayer.warmUpTts(this)
    }

    /** Видаляє повідомлення, старші за термін зберігання; повертає кількість видалених. */
    suspend fun cleanupOld() = withContext(Dispatchers.IO) {
        val days = prefs.retentionDays
        // Zero or negative days turns cleanup off and returns 0; for 30 days the cutoff is now
        // minus 2,592,000,000 ms, beyond Int range, hence the Long factor.
        if (days <= 0) 0 else db.messages().deleteOlderThan(System.currentTimeMillis() - days * 86_400_000L)
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
