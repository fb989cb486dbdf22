/*
 * Pages ChannelEntity rows out of Room for Paging. The base LimitOffsetPagingSource counts the
 * rows, builds a page query for each load and hands it to convertRows. convertRows runs that query
 * on a read-only connection of the DAO's database. It resolves the column indexes once, maps each
 * row to a ChannelEntity with the same column handling as PagingCatchupOriginalSource, and closes
 * the statement in a finally block. The tables named at construction are the ones whose changes
 * invalidate this source.
 */
package tv.own.owntv.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import tv.own.owntv.core.database.entity.ChannelEntity

/**
 * The query and the tables go to the base class, which uses the tables for invalidation. The DAO
 * supplies only the database handle, through __db, that convertRows reads from.
 */
class PagingFavoritesSource(
  sqLiteQuery: RoomRawQuery,
  private val dao: ChannelDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<ChannelEntity>(sqLiteQuery, db, *tables) {
  protected override
      suspend
      /**
       * The base class calls this once per page load, and entities come back in the page query's
       * row order. The connection is read-only and opened outside a transaction.
       */
      fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ChannelEntity> =
      performSuspending(dao.__db, true, false) { _connection ->
        val _stmtAndReturn: SQLiteStatement =
            _connection.prepare(limitOffsetQuery.sql)
        // The page query's arguments have to be attached before step() is first called.
        limitOffsetQuery.bindingFunction(_stmtAndReturn)
        try {
          // If a name is absent from the result columns, getColumnIndexOrThrow fails, so the query
          // must return all twenty entity columns. The lookups happen before the row loop so that
          // each row reuses them.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmtAndReturn, "id")
          val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "sourceId")
          val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "categoryId")
          val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmtAndReturn, "name")
          val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_stmtAndReturn, "logoUrl")
          val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "streamUrl")
          val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "epgChannelId")
          val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmtAndReturn, "number")
          val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "remoteId")
          val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "sortOrder")
          val _columnIndexOfCatchup: Int = getColumnIndexOrThrow(_stmtAndReturn, "catchup")
          val _columnIndexOfCatchupDays: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "catchupDays")
          val _columnIndexOfCatchupSource: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "catchupSource")
          val _columnIndexOfCatchupType: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "catchupType")
          val _columnIndexOfHttpHeaders: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "httpHeaders")
          val _columnIndexOfDrmConfig: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "drmConfig")
          val _columnIndexOfManifestType: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "manifestType")
          val _columnIndexOfDirectSource: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "directSource")
          val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmtAndReturn,
              "contentHash")
          val _columnIndexOfCatchupCorrectionMin: Int =
              getColumnIndexOrThrow(_stmtAndReturn, "catchupCorrectionMin")
          // A page with zero rows produces an empty list, not null.
          val _result: MutableList<ChannelEntity> = mutableListOf()
          while (_stmtAndReturn.step()) {
            val _item: ChannelEntity
            val _tmpId: Long
            _tmpId = _stmtAndReturn.getLong(_columnIndexOfId)
            val _tmpSourceId: Long
            _tmpSourceId = _stmtAndReturn.getLong(_columnIndexOfSourceId)
            // Nullable fields go through isNull first so that a SQL NULL stays null instead of
            // being read as 0 or as text.
            val _tmpCategoryId: Long?
            if (_stmtAndReturn.isNull(_columnIndexOfCategoryId)) {
              _tmpCategoryId = null
            } else {
              _tmpCategoryId = _stmtAndReturn.getLong(_columnIndexOfCategoryId)
            }
            val _tmpName: String
            _tmpName = _stmtAndReturn.getText(_columnIndexOfName)
            val _tmpLogoUrl: String?
            if (_stmtAndReturn.isNull(_columnIndexOfLogoUrl)) {
              _tmpLogoUrl = null
            } else {
              _tmpLogoUrl = _stmtAndReturn.getText(_columnIndexOfLogoUrl)
            }
            val _tmpStreamUrl: String
            _tmpStreamUrl = _stmtAndReturn.getText(_columnIndexOfStreamUrl)
            val _tmpEpgChannelId: String?
            if (_stmtAndReturn.isNull(_columnIndexOfEpgChannelId)) {
              _tmpEpgChannelId = null
            } else {
              _tmpEpgChannelId = _stmtAndReturn.getText(_columnIndexOfEpgChannelId)
            }
            val _tmpNumber: Int?
            if (_stmtAndReturn.isNull(_columnIndexOfNumber)) {
              _tmpNumber = null
            } else {
              // Integer columns come back as Long and are narrowed with toInt. For example,
              // 4294967297 narrows to 1, so stored values must stay within Int range.
              _tmpNumber = _stmtAndReturn.getLong(_columnIndexOfNumber).toInt()
            }
            val _tmpRemoteId: String?
            if (_stmtAndReturn.isNull(_columnIndexOfRemoteId)) {
              _tmpRemoteId = null
            } else {
              _tmpRemoteId = _stmtAndReturn.getText(_columnIndexOfRemoteId)
            }
            val _tmpSortOrder: Int
            _tmpSortOrder = _stmtAndReturn.getLong(_columnIndexOfSortOrder).toInt()
            val _tmpCatchup: Boolean
            val _tmp: Int
            _tmp = _stmtAndReturn.getLong(_columnIndexOfCatchup).toInt()
            // The stored integer is turned into a Boolean by comparing it with zero, so 0 gives
            // false and any other value gives true.
            _tmpCatchup = _tmp != 0
            val _tmpCatchupDays: Int
            _tmpCatchupDays = _stmtAndReturn.getLong(_columnIndexOfCatchupDays).toInt()
            val _tmpCatchupSource: String?
            if (_stmtAndReturn.isNull(_columnIndexOfCatchupSource)) {
              _tmpCatchupSource = null
            } else {
              _tmpCatchupSource = _stmtAndReturn.getText(_columnIndexOfCatchupSource)
            }
            val _tmpCatchupType: String?
            if (_stmtAndReturn.isNull(_columnIndexOfCatchupType)) {
              _tmpCatchupType = null
            } else {
              _tmpCatchupType = _stmtAndReturn.getText(_columnIndexOfCatchupType)
            }
            val _tmpHttpHeaders: String?
            if (_stmtAndReturn.isNull(_columnIndexOfHttpHeaders)) {
              _tmpHttpHeaders = null
            } else {
              _tmpHttpHeaders = _stmtAndReturn.getText(_columnIndexOfHttpHeaders)
            }
            val _tmpDrmConfig: String?
            if (_stmtAndReturn.isNull(_columnIndexOfDrmConfig)) {
              _tmpDrmConfig = null
            } else {
              _tmpDrmConfig = _stmtAndReturn.getText(_columnIndexOfDrmConfig)
            }
            val _tmpManifestType: String?
            if (_stmtAndReturn.isNull(_columnIndexOfManifestType)) {
              _tmpManifestType = null
            } else {
              _tmpManifestType = _stmtAndReturn.getText(_columnIndexOfManifestType)
            }
            val _tmpDirectSource: String?
            if (_stmtAndReturn.isNull(_columnIndexOfDirectSource)) {
              _tmpDirectSource = null
            } else {
              _tmpDirectSource = _stmtAndReturn.getText(_columnIndexOfDirectSource)
            }
            val _tmpContentHash: Int
            // contentHash is narrowed to Int like the other integer columns, keeping its low 32
            // bits.
            _tmpContentHash = _stmtAndReturn.getLong(_columnIndexOfContentHash).toInt()
            val _tmpCatchupCorrectionMin: Int
            _tmpCatchupCorrectionMin =
                _stmtAndReturn.getLong(_columnIndexOfCatchupCorrectionMin).toInt()
            // Arguments are positional and must follow the ChannelEntity constructor's order.
            // Neighbouring String and Int parameters would accept swapped values without a compile
            // error.
            _item =
                ChannelEntity(_tmpId,_tmpSourceId,_tmpCategoryId,_tmpName,_tmpLogoUrl,_tmpStreamUrl,_tmpEpgChannelId,_tmpNumber,_tmpRemoteId
                    ,_tmpSortOrder,_tmpCatchup,_tmpCatchupDays,_tmpCatchupSource,_tmpCatchupType,_tmpHttpHeaders,_tmpDrmConfig,_tmpManifestType,_tmpDirectSource,_tmpContentHash,_tmpCatchupCorrectionMin)
            _result.add(_item)
          }
          _result
        } finally {
          // The statement is closed even if mapping a row throws, and the list built so far is
          // then discarded.
          _stmtAndReturn.close()
        }
      }
}
