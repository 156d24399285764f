package ua.quanoren.pipeline

/** A channel as reported by the server. */
data class ServerChannel(
    val id: String,
    val name: String,
    val username: String,
    val link: String,
    val lastTs: Long?,
    val ok: Boolean,
)
