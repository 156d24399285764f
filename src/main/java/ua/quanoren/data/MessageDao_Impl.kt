package ua.quanoren.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName", "RemoveRedundantBackticks",
	"ClassName", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier", "PrivatePropertyName",
	"OPT_IN_USAGE", "OPT_IN_USAGE_FUTURE_ERROR")
@Generated(value = ["androidx.room.RoomProcessor"])
class MessageDao_Impl(
	__db: RoomDatabase,
) : MessageDao {
	private val __db: RoomDatabase

	private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

	private val __updateAdapterOfMessageEntity: EntityDeleteOrUpdateAdapter<MessageEntity>
	init {
		this.__db = __db
		this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
			protected override fun createQuery(): String = "INSERT OR IGNORE INTO `messages` (`id`,`channel`,`text`,`ts`,`receivedAt`,`level`,`analysisJson`,`source`,`serverId`,`origin`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
				statement.bindLong(1, entity.id)
				statement.bindText(2, entity.channel)
				statement.bindText(3, entity.text)
				statement.bindLong(4, entity.ts)
				statement.bindLong(5, entity.receivedAt)
				statement.bindText(6, entity.level)
				statement.bindText(7, entity.analysisJson)
				statement.bindText(8, entity.source)
				val _tmpServerId: String? = entity.serverId
				if (_tmpServerId == null) {
					statement.bindNull(9)
				} else {
					statement.bindText(9, _tmpServerId)
				}
				statement.bindText(10, entity.origin)
			}
		}
		this.__updateAdapterOfMessageEntity = object : EntityDeleteOrUpdateAdapter<MessageEntity>() {
			protected override fun createQuery(): String = "UPDATE OR ABORT `messages` SET `id` = ?,`channel` = ?,`text` = ?,`ts` = ?,`receivedAt` = ?,`level` = ?,`analysisJson` = ?,`source` = ?,`serverId` = ?,`origin` = ? WHERE `id` = ?"

			protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
				statement.bindLong(1, entity.id)
				statement.bindText(2, entity.channel)
				statement.bindText(3, entity.text)
				statement.bindLong(4, entity.ts)
				statement.bindLong(5, entity.receivedAt)
				statement.bindText(6, entity.level)
				statement.bindText(7, entity.analysisJson)
				statement.bindText(8, entity.source)
				val _tmpServerId: String? = entity.serverId
				if (_tmpServerId == null) {
					statement.bindNull(9)
				} else {
					statement.bindText(9, _tmpServerId)
				}
				statement.bindText(10, entity.origin)
				statement.bindLong(11, entity.id)
			}
		}
	}

	public override suspend fun insert(m: MessageEntity): Long = performSuspending(__db, false, true) { _connection ->
		val _result: Long = __insertAdapterOfMessageEntity.insertAndReturnId(_connection, m)
		_result
	}

	public override suspend fun update(m: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
		__updateAdapterOfMessageEntity.handle(_connection, m)
	}

	public override fun observeRecent(limit: Int): Flow<List<MessageEntity>> {
		val _sql: String = "SELECT * FROM messages ORDER BY ts DESC, id DESC LIMIT ?"
		return createFlow(__db, false, arrayOf("messages")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, limit.toLong())
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
				val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
				val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
				val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
				val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
				val _columnIndexOfAnalysisJson: Int = getColumnIndexOrThrow(_stmt, "analysisJson")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
				val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
				val _result: MutableList<MessageEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: MessageEntity
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpChannel: String
					_tmpChannel = _stmt.getText(_columnIndexOfChannel)
					val _tmpText: String
					_tmpText = _stmt.getText(_columnIndexOfText)
					val _tmpTs: Long
					_tmpTs = _stmt.getLong(_columnIndexOfTs)
					val _tmpReceivedAt: Long
					_tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
					val _tmpLevel: String
					_tmpLevel = _stmt.getText(_columnIndexOfLevel)
					val _tmpAnalysisJson: String
					_tmpAnalysisJson = _stmt.getText(_columnIndexOfAnalysisJson)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpServerId: String?
					if (_stmt.isNull(_columnIndexOfServerId)) {
						_tmpServerId = null
					} else {
						_tmpServerId = _stmt.getText(_columnIndexOfServerId)
					}
					val _tmpOrigin: String
					_tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
					_item = MessageEntity(_tmpId,_tmpChannel,_tmpText,_tmpTs,_tmpReceivedAt,_tmpLevel,_tmpAnalysisJson,_tmpSource,_tmpServerId,_tmpOrigin)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override fun observeSince(since: Long): Flow<List<MessageEntity>> {
		val _sql: String = "SELECT * FROM messages WHERE ts >= ? ORDER BY ts ASC"
		return createFlow(__db, false, arrayOf("messages")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, since)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
				val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
				val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
				val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
				val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
				val _columnIndexOfAnalysisJson: Int = getColumnIndexOrThrow(_stmt, "analysisJson")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
				val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
				val _result: MutableList<MessageEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: MessageEntity
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpChannel: String
					_tmpChannel = _stmt.getText(_columnIndexOfChannel)
					val _tmpText: String
					_tmpText = _stmt.getText(_columnIndexOfText)
					val _tmpTs: Long
					_tmpTs = _stmt.getLong(_columnIndexOfTs)
					val _tmpReceivedAt: Long
					_tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
					val _tmpLevel: String
					_tmpLevel = _stmt.getText(_columnIndexOfLevel)
					val _tmpAnalysisJson: String
					_tmpAnalysisJson = _stmt.getText(_columnIndexOfAnalysisJson)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpServerId: String?
					if (_stmt.isNull(_columnIndexOfServerId)) {
						_tmpServerId = null
					} else {
						_tmpServerId = _stmt.getText(_columnIndexOfServerId)
					}
					val _tmpOrigin: String
					_tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
					_item = MessageEntity(_tmpId,_tmpChannel,_tmpText,_tmpTs,_tmpReceivedAt,_tmpLevel,_tmpAnalysisJson,_tmpSource,_tmpServerId,_tmpOrigin)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override suspend fun byServerId(serverId: String): MessageEntity? {
		val _sql: String = "SELECT * FROM messages WHERE serverId = ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, serverId)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
				val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
				val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
				val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
				val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
				val _columnIndexOfAnalysisJson: Int = getColumnIndexOrThrow(_stmt, "analysisJson")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
				val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
				val _result: MessageEntity?
				if (_stmt.step()) {
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpChannel: String
					_tmpChannel = _stmt.getText(_columnIndexOfChannel)
					val _tmpText: String
					_tmpText = _stmt.getText(_columnIndexOfText)
					val _tmpTs: Long
					_tmpTs = _stmt.getLong(_columnIndexOfTs)
					val _tmpReceivedAt: Long
					_tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
					val _tmpLevel: String
					_tmpLevel = _stmt.getText(_columnIndexOfLevel)
					val _tmpAnalysisJson: String
					_tmpAnalysisJson = _stmt.getText(_columnIndexOfAnalysisJson)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpServerId: String?
					if (_stmt.isNull(_columnIndexOfServerId)) {
						_tmpServerId = null
					} else {
						_tmpServerId = _stmt.getText(_columnIndexOfServerId)
					}
					val _tmpOrigin: String
					_tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
					_result = MessageEntity(_tmpId,_tmpChannel,_tmpText,_tmpTs,_tmpReceivedAt,_tmpLevel,_tmpAnalysisJson,_tmpSource,_tmpServerId,_tmpOrigin)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override suspend fun findLocal(
		channel: String,
		text: String,
		from: Long,
		to: Long,
	): MessageEntity? {
		val _sql: String = "SELECT * FROM messages WHERE serverId IS NULL AND channel = ? AND text = ? AND ts BETWEEN ? AND ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, channel)
				_argIndex = 2
				_stmt.bindText(_argIndex, text)
				_argIndex = 3
				_stmt.bindLong(_argIndex, from)
				_argIndex = 4
				_stmt.bindLong(_argIndex, to)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
				val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
				val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
				val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
				val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
				val _columnIndexOfAnalysisJson: Int = getColumnIndexOrThrow(_stmt, "analysisJson")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
				val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
				val _result: MessageEntity?
				if (_stmt.step()) {
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpChannel: String
					_tmpChannel = _stmt.getText(_columnIndexOfChannel)
					val _tmpText: String
					_tmpText = _stmt.getText(_columnIndexOfText)
					val _tmpTs: Long
					_tmpTs = _stmt.getLong(_columnIndexOfTs)
					val _tmpReceivedAt: Long
					_tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
					val _tmpLevel: String
					_tmpLevel = _stmt.getText(_columnIndexOfLevel)
					val _tmpAnalysisJson: String
					_tmpAnalysisJson = _stmt.getText(_columnIndexOfAnalysisJson)
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpServerId: String?
					if (_stmt.isNull(_columnIndexOfServerId)) {
						_tmpServerId = null
					} else {
						_tmpServerId = _stmt.getText(_columnIndexOfServerId)
					}
					val _tmpOrigin: String
					_tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
					_result = MessageEntity(_tmpId,_tmpChannel,_tmpText,_tmpTs,_tmpReceivedAt,_tmpLevel,_tmpAnalysisJson,_tmpSource,_tmpServerId,_tmpOrigin)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override suspend fun lastPerChannel(): List<ChannelLast> {
		val _sql: String = "SELECT channel, MAX(ts) AS lastAt FROM messages GROUP BY channel"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _result: MutableList<ChannelLast> = mutableListOf()
				while (_stmt.step()) {
					val _item: ChannelLast
					val _tmpChannel: String
					_tmpChannel = _stmt.getText(0)
					val _tmpLastAt: Long
					_tmpLastAt = _stmt.getLong(1)
					_item = ChannelLast(_tmpChannel,_tmpLastAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override suspend fun countSimilar(
		channel: String,
		text: String,
		from: Long,
		to: Long,
	): Int {
		val _sql: String = "SELECT COUNT(*) FROM messages WHERE channel = ? AND text = ? AND ts BETWEEN ? AND ?"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, channel)
				_argIndex = 2
				_stmt.bindText(_argIndex, text)
				_argIndex = 3
				_stmt.bindLong(_argIndex, from)
				_argIndex = 4
				_stmt.bindLong(_argIndex, to)
				val _result: Int
				if (_stmt.step()) {
					val _tmp: Int
					_tmp = _stmt.getLong(0).toInt()
					_result = _tmp
				} else {
					_result = 0
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override suspend fun deleteOlderThan(before: Long): Int {
		val _sql: String = "DELETE FROM messages WHERE ts < ?"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, before)
				_stmt.step()
				getTotalChangedRows(_connection)
			} finally {
				_stmt.close()
			}
		}
	}

	public override suspend fun deleteAll(): Int {
		val _sql: String = "DELETE FROM messages"
		return performSuspending(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				_stmt.step()
				getTotalChangedRows(_connection)
			} finally {
				_stmt.close()
			}
		}
	}

	public companion object {
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
