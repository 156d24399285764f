package ua.quanoren.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Newest message time of one channel. */
data class ChannelLast(val channel: String, val lastAt: Long)

@Dao
interface MessageDao {
    /** -1 when the row was ignored (same serverId already stored). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(m: MessageEntity): Long

    @Update
    suspend fun update(m: MessageEntity)

    @Query("SELECT * FROM messages ORDER BY ts DESC, id DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE ts >= :since ORDER BY ts ASC")
    fun observeSince(since: Long): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE serverId = :serverId LIMIT 1")
    suspend fun byServerId(serverId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE serverId IS NULL AND channel = :channel AND text = :text AND ts BETWEEN :from AND :to LIMIT 1")
    suspend fun findLocal(channel: String, text: String, from: Long, to: Long): MessageEntity?

    @Query("SELECT channel, MAX(ts) AS lastAt FROM messages GROUP BY channel")
    suspend fun lastPerChannel(): List<ChannelLast>

    @Query("SELECT COUNT(*) FROM messages WHERE channel = :channel AND text = :text AND ts BETWEEN :from AND :to")
    suspend fun countSimilar(channel: String, text: String, from: Long, to: Long): Int

    @Query("DELETE FROM messages WHERE ts < :before")
    suspend fun deleteOlderThan(before: Long): Int

    @Query("DELETE FROM messages")
    suspend fun deleteAll(): Int
}
