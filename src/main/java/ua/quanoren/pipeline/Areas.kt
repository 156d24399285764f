package ua.quanoren.pipeline

import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import ua.quanoren.App

/**
 * The server's area tree (GET /api/areas), cached to disk, with the copy shipped in the assets as the
 * fallback when there is no cache yet.
 */
object Areas {

    private const val CACHE = "areas.json"
    private const val REFRESH_MS = 6 * 3_600_000L

    val tree = MutableStateFlow(AreaTree(emptyList()))

    /** The points inside the user's watched areas, recomputed from the tree and the prefs. */
    val watchedPoints = MutableStateFlow<Set<String>>(emptySet())

    fun load(app: App) {
        val text = runCatching { File(app.filesDir, CACHE).readText() }.getOrNull()
            ?: runCatching { app.assets.open(CACHE).bufferedReader().use { it.readText() } }.getOrNull()
        tree.value = AreaTree(text?.let { runCatching { AreaTree.parse(it) }.getOrNull() } ?: emptyList())
        recompute(app)
    }

    fun recompute(app: App) {
        watchedPoints.value = tree.value.watchedPoints(app.prefs.watchAreas).keys
    }

    /** At most every six hours unless forced. */
    @Volatile private var fetchedAt = 0L

    suspend fun refresh(app: App, force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        if (!force && System.currentTimeMillis() - fetchedAt < REFRESH_MS) return@withContext
        fetchedAt = System.currentTimeMillis()
        val server = app.prefs.serverUrl.trim().trimEnd('/')
        if (server.isEmpty()) return@withContext
        runCatching {
            val conn = (URL("$server/api/areas").openConnection() as HttpURLConnection).apply {
                ClientInfo.apply(this)
                connectTimeout = 10_000; readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (conn.responseCode != 200) return@runCatching
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val parsed = AreaTree.parse(text)
                // Never cache an implausibly small tree, so a broken server file cannot replace a good cache.
                if (parsed.size < 10) return@runCatching
                File(app.filesDir, CACHE).writeText(text)
                tree.value = AreaTree(parsed)
                recompute(app)
                Log.i("QuanoRen", "areas: ${parsed.size}")
            } finally { conn.disconnect() }
        }.onFailure { Log.w("QuanoRen", "areas refresh failed", it) }
    }
}
