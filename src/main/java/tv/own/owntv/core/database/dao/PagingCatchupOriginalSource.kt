/*
 * Loads channel rows from the Room database one page at a time for Paging and turns each row into
 * a ChannelEntity. LimitOffsetPagingSource runs the given query, splits it into pages and calls
 * convertRows once per page with a query already limited to that page. convertRows borrows a
 * read-only connection from the DAO's database and prepares and binds that page query. It finds
 * every column index by name, steps through the rows, builds one entity per row and closes the
 * statement whatever happens. The tables passed to the constructor go to the base class, which
 * watches them so that the paging source is invalidated when they change.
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
 * The base class receives the query and the table names. The DAO is kept only to reach its
 * database through __db, and convertRows runs its page query on that database.
 */
class PagingCatchupOriginalSource(
  sqLiteQuery: RoomRawQuery,
  private val dao: ChannelDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<ChannelEntity>(sqLiteQuery, db, *tables) {
  protected override
      suspend
      /**
       * The result has one entity per row, in the order the page query returns them. It runs
       * read-only and outside a transaction, so no other DAO call has to be in progress.
       */
      fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ChannelEntity> =
      performSuspending(dao.__db, true, false) { _connection ->
        val _stmtAndReturn: SQLiteStatement =
            _connection.prepare(limitOffsetQuery.sql)
        // Arguments must be bound before the first step(), because a statement that is only
        // prepared still has its placeholders unset.
        limitOffsetQuery.bindingFunction(_stmtAndReturn)
        try {
          // The indexes are looked up once per page, not once per row. If any of these column
          // names is missing from the result, the whole page load throws, so the query must select
          // every ChannelEntity column.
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
          // If the page has no rows, the loop never runs and an empty list is returned.
          val _result: MutableList<ChannelEntity> = mutableListOf()
          while (_stmtAndReturn.step()) {
            val _item: ChannelEntity
            val _tmpId: Long
            _tmpId = _stmtAndReturn.getLong(_columnIndexOfId)
            val _tmpSourceId: Long
            _tmpSourceId = _stmtAndReturn.getLong(_columnIndexOfSourceId)
            // For nullable columns, isNull is checked before reading, so SQL NULL becomes Kotlin
            // null and not the 0 or text a plain read would give.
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
              // SQLite integers are read as 64-bit and narrowed with toInt, which keeps only the
              // low 32 bits, so stored values must fit in an Int.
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
            // Any non-zero integer counts as true. For example, 1 or 2 gives true and only 0 gives
            // false.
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
            _tmpContentHash = _stmtAndReturn.getLong(_columnIndexOfContentHash).toInt()
            val _tmpCatchupCorrectionMin: Int
            _tmpCatchupCorrectionMin =
                _stmtAndReturn.getLong(_columnIndexOfCatchupCorrectionMin).toInt()
            // The arguments are passed by position, so their order must match the ChannelEntity
            // constructor. Several neighbours share a type, such as the String URLs and the Int
            // counters, so a reorder in the entity would still compile but would swap values
            // without any error.
            _item =
                ChannelEntity(_tmpId,_tmpSourceId,_tmpCategoryId,_tmpName,_tmpLogoUrl,_tmpStreamUrl,_tmpEpgChannelId,_tmpNumber,_tmpRemoteId
                    ,_tmpSortOrder,_tmpCatchup,_tmpCatchupDays,_tmpCatchupSource,_tmpCatchupType,_tmpHttpHeaders,_tmpDrmConfig,_tmpManifestType,_tmpDirectSource,_tmpContentHash,_tmpCatchupCorrectionMin)
            _result.add(_item)
          }
          // As the last expression of the try, the list becomes the value of the lambda and so of
          // convertRows.
          _result
        } finally {
          // Closing in finally releases the statement even if a column lookup or a row read throws
          // partway through the page.
          _stmtAndReturn.close()
        }
      }
}
