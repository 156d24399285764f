package ua.quanoren.data

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.json.Json
import ua.quanoren.analyzer.AnalysisResult
import ua.quanoren.analyzer.Level

/**
 * Одна строка ленты. [analysisJson] — разбор сервера (или теста) в JSON; [serverId] уникален, так
 * что повторный приём того же серверного сообщения не создаёт вторую строку. [origin] "local" —
 * строка может тревожить снова, "server" — уже слита с сервером.
 */
@Entity(tableName = "messages", indices = [Index(value = ["serverId"], unique = true)])
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channel: String,
    val text: String,
    val ts: Long,
    val receivedAt: Long,
    val level: String,
    val analysisJson: String,
    val source: String,
    val serverId: String? = null,
    val origin: String = "local",
) {
    /** Разбор из [analysisJson]; нечитаемый JSON даёт пустой разбор с уровнем строки. */
    @delegate:Ignore
    val analysis: AnalysisResult by lazy {
        runCatching { json.decodeFromString<AnalysisResult>(analysisJson) }.getOrElse {
            AnalysisResult(runCatching { Level.valueOf(level) }.getOrDefault(Level.NONE))
        }
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
