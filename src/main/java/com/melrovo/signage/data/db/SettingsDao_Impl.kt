/*
 * Stores and reads the signage player's display settings in the display_settings table, and both
 * queries only ever look at the row with id 1. Two insertion adapters bind the same fifteen
 * columns in the same order and differ only in their conflict clause: insertIfAbsent leaves an
 * existing row untouched, while upsert overwrites every column of it. Each write runs as a suspend
 * call inside its own transaction. observeSettings returns a Flow that re-runs its query whenever
 * display_settings changes, whereas getSettings reads once. Both map the cursor back to a
 * DisplaySettingsEntity, or return null when no row with id 1 exists.
 */
package com.melrovo.signage.data.db

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

@Suppress(
  "ERROR_SUPPRESSION",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "REMOVAL_OF_VISIBILITY_MODIFIER",
  "UNUSED_ANONYMOUS_PARAMETER"
)
/**
 * Receives the database that every adapter, transaction and query here is bound to.
 */
public class SettingsDao_Impl(
  __db: RoomDatabase
) : SettingsDao {
  private val __db: RoomDatabase

  /**
   * Used only by insertIfAbsent; with OR IGNORE, a row whose id already exists stays as it is and
   * no error is raised.
   */
  private val __insertAdapterOfDisplaySettingsEntity: EntityInsertionAdapter<DisplaySettingsEntity>

  /**
   * Used only by upsert; with OR REPLACE, a conflicting row is deleted and the new one inserted,
   * so every column takes the entity's value, including updatedAt and the pin fields.
   */
  private val __upsertAdapterOfDisplaySettingsEntity:
      EntityInsertionAdapter<DisplaySettingsEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDisplaySettingsEntity = object :
        EntityInsertionAdapter<DisplaySettingsEntity>(__db) {
      // The placeholder order follows the column list, so each bind index below must match the
      // column at that position; for example, index 9 is standby_mode.
      override fun createQuery(): String =
          "INSERT OR IGNORE INTO `display_settings` (`id`,`rotation_degrees`,`default_scale_mode`,`default_image_duration_sec`,`transition_type`,`transition_duration_ms`,`video_muted`,`video_volume`,`standby_mode`,`server_port`,`pin_enabled`,`pin_salt`,`pin_hash`,`auto_start_on_boot`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement,
          entity: DisplaySettingsEntity) {
        // Int fields are widened to Long because SQLite binds integers as 64-bit values.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.rotationDegrees.toLong())
        statement.bindString(3, entity.defaultScaleMode)
        statement.bindLong(4, entity.defaultImageDurationSec.toLong())
        statement.bindString(5, entity.transitionType)
        statement.bindLong(6, entity.transitionDurationMs.toLong())
        // Booleans are stored as the integers 1 or 0, and the readers treat any nonzero value as
        // true.
        val _tmp: Int = if (entity.videoMuted) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // The float volume is widened to a double for binding and narrowed back with getFloat when
        // read.
        statement.bindDouble(8, entity.videoVolume.toDouble())
        statement.bindString(9, entity.standbyMode)
        statement.bindLong(10, entity.serverPort.toLong())
        val _tmp_1: Int = if (entity.pinEnabled) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        // A null salt is written as SQL NULL rather than as a string, and the readers check isNull
        // to restore the null.
        val _tmpPinSalt: String? = entity.pinSalt
        if (_tmpPinSalt == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpPinSalt)
        }
        // The hash follows the same null handling as the salt, so either one can be absent on its
        // own.
        val _tmpPinHash: String? = entity.pinHash
        if (_tmpPinHash == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, _tmpPinHash)
        }
        val _tmp_2: Int = if (entity.autoStartOnBoot) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
        // updatedAt is already a Long, so it is bound without conversion.
        statement.bindLong(15, entity.updatedAt)
      }
    }
    this.__upsertAdapterOfDisplaySettingsEntity = object :
        EntityInsertionAdapter<DisplaySettingsEntity>(__db) {
      // Same columns and binding as the insert adapter, with only the conflict clause different,
      // so a change to the column set has to be made in both bind methods and in both readers.
      override fun createQuery(): String =
          "INSERT OR REPLACE INTO `display_settings` (`id`,`rotation_degrees`,`default_scale_mode`,`default_image_duration_sec`,`transition_type`,`transition_duration_ms`,`video_muted`,`video_volume`,`standby_mode`,`server_port`,`pin_enabled`,`pin_salt`,`pin_hash`,`auto_start_on_boot`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement,
          entity: DisplaySettingsEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.rotationDegrees.toLong())
        statement.bindString(3, entity.defaultScaleMode)
        statement.bindLong(4, entity.defaultImageDurationSec.toLong())
        statement.bindString(5, entity.transitionType)
        statement.bindLong(6, entity.transitionDurationMs.toLong())
        val _tmp: Int = if (entity.videoMuted) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindDouble(8, entity.videoVolume.toDouble())
        statement.bindString(9, entity.standbyMode)
        statement.bindLong(10, entity.serverPort.toLong())
        val _tmp_1: Int = if (entity.pinEnabled) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmpPinSalt: String? = entity.pinSalt
        if (_tmpPinSalt == null) {
          statement.bindNull(12)
        } else {
          statement.bindString(12, _tmpPinSalt)
        }
        val _tmpPinHash: String? = entity.pinHash
        if (_tmpPinHash == null) {
          statement.bindNull(13)
        } else {
          statement.bindString(13, _tmpPinHash)
        }
        val _tmp_2: Int = if (entity.autoStartOnBoot) 1 else 0
        statement.bindLong(14, _tmp_2.toLong())
        statement.bindLong(15, entity.updatedAt)
      }
    }
  }

  /**
   * Returns the row id from insertAndReturnId; when a row with the same id already exists, the
   * existing settings are kept, so seeding defaults through here cannot overwrite saved values.
   */
  public override suspend fun insertIfAbsent(settings: DisplaySettingsEntity): Long =
      CoroutinesRoom.execute(__db, true, object : Callable<Long> {
    public override fun call(): Long {
      // The write is wrapped in a transaction; if the insert throws, setTransactionSuccessful is
      // skipped and endTransaction in finally rolls it back.
      __db.beginTransaction()
      try {
        // An ignored insert creates no row, and insertAndReturnId reports that as -1 instead of
        // throwing.
        val _result: Long = __insertAdapterOfDisplaySettingsEntity.insertAndReturnId(settings)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Writes the whole entity with OR REPLACE, inserting the row when it is absent and replacing it
   * when it is present; nothing is returned.
   */
  public override suspend fun upsert(settings: DisplaySettingsEntity): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __upsertAdapterOfDisplaySettingsEntity.insert(settings)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override fun observeSettings(): Flow<DisplaySettingsEntity?> {
    // The id is fixed in the SQL, so a settings row stored under any other id is never returned by
    // either reader.
    val _sql: String = "SELECT * FROM display_settings WHERE id = 1 LIMIT 1"
    // Zero bind arguments are acquired because the query has no placeholders.
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // The table list makes Room re-run call whenever display_settings is written, so each
    // insertIfAbsent or upsert produces a fresh emission; false means the query runs outside a
    // transaction.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("display_settings"), object :
        Callable<DisplaySettingsEntity?> {
      public override fun call(): DisplaySettingsEntity? {
        // A new cursor is opened on every emission but the same acquired statement is reused,
        // which is why the statement is released only in finalize.
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          // Columns are found by name, so the order produced by SELECT * does not matter, and a
          // missing column throws instead of reading the wrong field.
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfRotationDegrees: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "rotation_degrees")
          val _cursorIndexOfDefaultScaleMode: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "default_scale_mode")
          val _cursorIndexOfDefaultImageDurationSec: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "default_image_duration_sec")
          val _cursorIndexOfTransitionType: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "transition_type")
          val _cursorIndexOfTransitionDurationMs: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "transition_duration_ms")
          val _cursorIndexOfVideoMuted: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "video_muted")
          val _cursorIndexOfVideoVolume: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "video_volume")
          val _cursorIndexOfStandbyMode: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "standby_mode")
          val _cursorIndexOfServerPort: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "server_port")
          val _cursorIndexOfPinEnabled: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "pin_enabled")
          val _cursorIndexOfPinSalt: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_salt")
          val _cursorIndexOfPinHash: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_hash")
          val _cursorIndexOfAutoStartOnBoot: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "auto_start_on_boot")
          val _cursorIndexOfUpdatedAt: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at")
          val _result: DisplaySettingsEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpRotationDegrees: Int
            _tmpRotationDegrees = _cursor.getInt(_cursorIndexOfRotationDegrees)
            val _tmpDefaultScaleMode: String
            _tmpDefaultScaleMode = _cursor.getString(_cursorIndexOfDefaultScaleMode)
            val _tmpDefaultImageDurationSec: Int
            _tmpDefaultImageDurationSec = _cursor.getInt(_cursorIndexOfDefaultImageDurationSec)
            val _tmpTransitionType: String
            _tmpTransitionType = _cursor.getString(_cursorIndexOfTransitionType)
            val _tmpTransitionDurationMs: Int
            _tmpTransitionDurationMs = _cursor.getInt(_cursorIndexOfTransitionDurationMs)
            val _tmpVideoMuted: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfVideoMuted)
            // Any nonzero stored value counts as true; for example, 1 becomes true and 0 becomes
            // false.
            _tmpVideoMuted = _tmp != 0
            val _tmpVideoVolume: Float
            _tmpVideoVolume = _cursor.getFloat(_cursorIndexOfVideoVolume)
            val _tmpStandbyMode: String
            _tmpStandbyMode = _cursor.getString(_cursorIndexOfStandbyMode)
            val _tmpServerPort: Int
            _tmpServerPort = _cursor.getInt(_cursorIndexOfServerPort)
            val _tmpPinEnabled: Boolean
            val _tmp_1: Int
            _tmp_1 = _cursor.getInt(_cursorIndexOfPinEnabled)
            _tmpPinEnabled = _tmp_1 != 0
            val _tmpPinSalt: String?
            if (_cursor.isNull(_cursorIndexOfPinSalt)) {
              _tmpPinSalt = null
            } else {
              _tmpPinSalt = _cursor.getString(_cursorIndexOfPinSalt)
            }
            val _tmpPinHash: String?
            if (_cursor.isNull(_cursorIndexOfPinHash)) {
              _tmpPinHash = null
            } else {
              _tmpPinHash = _cursor.getString(_cursorIndexOfPinHash)
            }
            val _tmpAutoStartOnBoot: Boolean
            val _tmp_2: Int
            _tmp_2 = _cursor.getInt(_cursorIndexOfAutoStartOnBoot)
            _tmpAutoStartOnBoot = _tmp_2 != 0
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
            // The arguments are positional, so their order must follow the order of the entity
            // constructor's parameters.
            _result = DisplaySettingsEntity(_tmpId,_tmpRotationDegrees,_tmpDefaultScaleMode,_tmpDefaultImageDurationSec,_tmpTransitionType,_tmpTransitionDurationMs,_tmpVideoMuted,_tmpVideoVolume,_tmpStandbyMode,_tmpServerPort,_tmpPinEnabled,_tmpPinSalt,_tmpPinHash,_tmpAutoStartOnBoot,_tmpUpdatedAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          // Only the cursor is closed here, because the statement must survive for later
          // re-queries of the flow.
          _cursor.close()
        }
      }

      // Returns the pooled statement once the callable is garbage-collected, since the flow may
      // call it any number of times before then.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Reads the row with id 1 once and returns it, or returns null when the table has no such row.
   */
  public override suspend fun getSettings(): DisplaySettingsEntity? {
    val _sql: String = "SELECT * FROM display_settings WHERE id = 1 LIMIT 1"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // The signal lets cancellation of the calling coroutine abort the running query.
    val _cancellationSignal: CancellationSignal = DBUtil.createCancellationSignal()!!
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object :
        Callable<DisplaySettingsEntity?> {
      public override fun call(): DisplaySettingsEntity? {
        val _cursor: Cursor = DBUtil.query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfRotationDegrees: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "rotation_degrees")
          val _cursorIndexOfDefaultScaleMode: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "default_scale_mode")
          val _cursorIndexOfDefaultImageDurationSec: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "default_image_duration_sec")
          val _cursorIndexOfTransitionType: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "transition_type")
          val _cursorIndexOfTransitionDurationMs: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "transition_duration_ms")
          val _cursorIndexOfVideoMuted: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "video_muted")
          val _cursorIndexOfVideoVolume: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "video_volume")
          val _cursorIndexOfStandbyMode: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "standby_mode")
          val _cursorIndexOfServerPort: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "server_port")
          val _cursorIndexOfPinEnabled: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "pin_enabled")
          val _cursorIndexOfPinSalt: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_salt")
          val _cursorIndexOfPinHash: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "pin_hash")
          val _cursorIndexOfAutoStartOnBoot: Int = CursorUtil.getColumnIndexOrThrow(_cursor,
              "auto_start_on_boot")
          val _cursorIndexOfUpdatedAt: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at")
          val _result: DisplaySettingsEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpRotationDegrees: Int
            _tmpRotationDegrees = _cursor.getInt(_cursorIndexOfRotationDegrees)
            val _tmpDefaultScaleMode: String
            _tmpDefaultScaleMode = _cursor.getString(_cursorIndexOfDefaultScaleMode)
            val _tmpDefaultImageDurationSec: Int
            _tmpDefaultImageDurationSec = _cursor.getInt(_cursorIndexOfDefaultImageDurationSec)
            val _tmpTransitionType: String
            _tmpTransitionType = _cursor.getString(_cursorIndexOfTransitionType)
            val _tmpTransitionDurationMs: Int
            _tmpTransitionDurationMs = _cursor.getInt(_cursorIndexOfTransitionDurationMs)
            val _tmpVideoMuted: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfVideoMuted)
            _tmpVideoMuted = _tmp != 0
            val _tmpVideoVolume: Float
            _tmpVideoVolume = _cursor.getFloat(_cursorIndexOfVideoVolume)
            val _tmpStandbyMode: String
            _tmpStandbyMode = _cursor.getString(_cursorIndexOfStandbyMode)
            val _tmpServerPort: Int
            _tmpServerPort = _cursor.getInt(_cursorIndexOfServerPort)
            val _tmpPinEnabled: Boolean
            val _tmp_1: Int
            _tmp_1 = _cursor.getInt(_cursorIndexOfPinEnabled)
            _tmpPinEnabled = _tmp_1 != 0
            val _tmpPinSalt: String?
            if (_cursor.isNull(_cursorIndexOfPinSalt)) {
              _tmpPinSalt = null
            } else {
              _tmpPinSalt = _cursor.getString(_cursorIndexOfPinSalt)
            }
            val _tmpPinHash: String?
            if (_cursor.isNull(_cursorIndexOfPinHash)) {
              _tmpPinHash = null
            } else {
              _tmpPinHash = _cursor.getString(_cursorIndexOfPinHash)
            }
            val _tmpAutoStartOnBoot: Boolean
            val _tmp_2: Int
            _tmp_2 = _cursor.getInt(_cursorIndexOfAutoStartOnBoot)
            _tmpAutoStartOnBoot = _tmp_2 != 0
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt)
            _result = DisplaySettingsEntity(_tmpId,_tmpRotationDegrees,_tmpDefaultScaleMode,_tmpDefaultImageDurationSec,_tmpTransitionType,_tmpTransitionDurationMs,_tmpVideoMuted,_tmpVideoVolume,_tmpStandbyMode,_tmpServerPort,_tmpPinEnabled,_tmpPinSalt,_tmpPinHash,_tmpAutoStartOnBoot,_tmpUpdatedAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          // Unlike the flow's statement, this one is used exactly once, so it is released together
          // with the cursor.
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Reports that no type converters are required, since every column maps to a primitive or a
   * String.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList<Class<*>>()
  }
}
