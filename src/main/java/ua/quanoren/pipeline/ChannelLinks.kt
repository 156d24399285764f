package ua.quanoren.pipeline

import android.content.Context
import android.content.SharedPreferences
import ua.quanoren.data.MessageEntity

/**
 * Turns a message into a t.me link, built from the channel list kept from the server and saved in
 * preferences.
 */
object ChannelLinks {

    private const val PREFS = "channel_links"

    /** Channel id -> username. */
    @Volatile private var byId: Map<String, String> = emptyMap()
    @Volatile private var byName: Map<String, String> = emptyMap()

    /** Channel name -> stored link. Only used when there is no username. */
    @Volatile private var linkByName: Map<String, String> = emptyMap()

    /** Distinct non-blank channel names, in channel list order. */
    @Volatile var names: List<String> = emptyList()
        private set

    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rows = p.getStringSet("rows", emptySet()).orEmpty().map { it.split('\t') }
            .filter { it.size == 4 }
        val order = p.getString("order", "").orEmpty().split('\n')
            .withIndex().associate { (i, id) -> id to i }
        apply(rows.map { ServerChannel(it[0], it[1], it[2], it[3], null, true) }
            .sortedBy { order[it.id] ?: Int.MAX_VALUE })
    }

    fun update(ctx: Context, channels: List<ServerChannel>) {
        apply(channels)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet("rows", channels.map { listOf(it.id, it.name, it.username, it.link).joinToString("\t") }.toSet())
            .putString("order", channels.joinToString("\n") { it.id }).apply()
    }

    private fun ServerChannel.user() = username.removePrefix("@").trim()

    private fun apply(channels: List<ServerChannel>) {
        byId = channels.filter { it.user().isNotEmpty() }.associate { it.id to it.user() }
        byName = channels.filter { it.user().isNotEmpty() }.associate { it.name to it.user() }
        linkByName = channels.filter { it.link.isNotBlank() }.associate { it.name to it.link }
        names = channels.map { it.name }.filter { it.isNotBlank() }.distinct()
    }

    /** The t.me URL to open for [m], or null when no link is known. */
    fun forMessage(m: MessageEntity): String? {
        val sid = m.serverId
        if (sid != null && sid.contains(':')) {
            val (chat, post) = sid.split(':', limit = 2)
            val user = byId[chat] ?: byName[m.channel]
            if (user != null && post.all { it.isDigit() }) return "https://t.me/$user/$post"
        }
        byName[m.channel]?.let { return "https://t.me/$it" }
        // Last resort: the channel's stored link.
        return linkByName[m.channel]
    }
}
