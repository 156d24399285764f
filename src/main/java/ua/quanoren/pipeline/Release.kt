package ua.quanoren.pipeline

/** A published app release: version, download location and checksum. */
data class Release(
    val version: String,
    val code: Int,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val minCode: Int,
)
