/*
 * Supplies paged movie results to the paging library: LimitOffsetPagingSource wraps the supplied
 * raw query with a LIMIT and OFFSET per page and calls convertRows with that query, which maps the
 * returned rows to MovieEntity objects. Writes to the tables given to the base class invalidate
 * this source, after which paging builds a replacement. Every page load opens, binds, reads and
 * closes a fresh statement on a read-only connection obtained through the MovieDao_Impl's __db, so
 * loads share no cursor. Row reading matches SearchFavoritesPagingSource column for column.
 */
package tv.own.owntv.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import tv.own.owntv.core.database.entity.MovieEntity

/**
 * Keeps the MovieDao_Impl only for its __db, which the row reads run against; the db and tables
 * arguments are passed on to the base class for counting, paging and invalidation.
 */
internal class SearchHistoryPagingSource(
  sourceQuery: RoomRawQuery,
  private val _builderArg: MovieDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<MovieEntity>(sourceQuery, db, *tables) {
  /**
   * Returns the entities for one page in row order; itemCount goes unused, so how many rows arrive
   * is set only by the LIMIT already in limitOffsetQuery. No rows gives an empty list.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
      List<MovieEntity> {
    // The flags request a read-only connection (true) outside a transaction (false); the list the
    // lambda yields is what this method returns.
    return performSuspending(_builderArg.__db, true, false) { _connection ->
      val _cursor: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
      // Applies the query's bound arguments, among them the page's limit and offset, to the
      // statement; this must precede the first step(), because stepping runs the statement.
      limitOffsetQuery.getBindingFunction().invoke(_cursor)
      try {
        // Lookup is by column name, so column order in the SELECT does not matter, yet each name
        // below must exist in the result or the call throws before any row is read.
        val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
        val _cursorIndexOfSourceId: Int = getColumnIndexOrThrow(_cursor, "sourceId")
        val _cursorIndexOfCategoryId: Int = getColumnIndexOrThrow(_cursor, "categoryId")
        val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
        val _cursorIndexOfPosterUrl: Int = getColumnIndexOrThrow(_cursor, "posterUrl")
        val _cursorIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_cursor, "backdropUrl")
        val _cursorIndexOfYear: Int = getColumnIndexOrThrow(_cursor, "year")
        val _cursorIndexOfRating: Int = getColumnIndexOrThrow(_cursor, "rating")
        val _cursorIndexOfDurationSecs: Int = getColumnIndexOrThrow(_cursor, "durationSecs")
        val _cursorIndexOfPlot: Int = getColumnIndexOrThrow(_cursor, "plot")
        val _cursorIndexOfStreamUrl: Int = getColumnIndexOrThrow(_cursor, "streamUrl")
        val _cursorIndexOfContainerExt: Int = getColumnIndexOrThrow(_cursor, "containerExt")
        val _cursorIndexOfRemoteId: Int = getColumnIndexOrThrow(_cursor, "remoteId")
        val _cursorIndexOfAddedAt: Int = getColumnIndexOrThrow(_cursor, "addedAt")
        val _cursorIndexOfSortOrder: Int = getColumnIndexOrThrow(_cursor, "sortOrder")
        val _cursorIndexOfHttpHeaders: Int = getColumnIndexOrThrow(_cursor, "httpHeaders")
        val _cursorIndexOfDrmConfig: Int = getColumnIndexOrThrow(_cursor, "drmConfig")
        val _cursorIndexOfManifestType: Int = getColumnIndexOrThrow(_cursor, "manifestType")
        val _cursorIndexOfContentHash: Int = getColumnIndexOrThrow(_cursor, "contentHash")
        val _cursorIndexOfCanonicalTitle: Int = getColumnIndexOrThrow(_cursor, "canonicalTitle")
        val _cursorIndexOfTitleSignature: Int = getColumnIndexOrThrow(_cursor, "titleSignature")
        val _cursorIndexOfParsedYear: Int = getColumnIndexOrThrow(_cursor, "parsedYear")
        val _cursorIndexOfProviderLanguage: Int = getColumnIndexOrThrow(_cursor, "providerLanguage")
        val _cursorIndexOfQualityRank: Int = getColumnIndexOrThrow(_cursor, "qualityRank")
        val _cursorIndexOfAdvertisedCapabilities: Int = getColumnIndexOrThrow(_cursor,
            "advertisedCapabilities")
        val _result: MutableList<MovieEntity> = mutableListOf()
        // Each step() moves to the next row and returns false once rows run out, giving one entity
        // per row.
        while (_cursor.step()) {
          val _item: MovieEntity
          val _tmpId: Long
          // No null check here, nor for sourceId, name, streamUrl, sortOrder, contentHash,
          // canonicalTitle, titleSignature and qualityRank; each of these fills a non-null local.
          _tmpId = _cursor.getLong(_cursorIndexOfId)
          val _tmpSourceId: Long
          _tmpSourceId = _cursor.getLong(_cursorIndexOfSourceId)
          val _tmpCategoryId: Long?
          if (_cursor.isNull(_cursorIndexOfCategoryId)) {
            _tmpCategoryId = null
          } else {
            _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId)
          }
          val _tmpName: String
          _tmpName = _cursor.getText(_cursorIndexOfName)
          val _tmpPosterUrl: String?
          if (_cursor.isNull(_cursorIndexOfPosterUrl)) {
            _tmpPosterUrl = null
          } else {
            _tmpPosterUrl = _cursor.getText(_cursorIndexOfPosterUrl)
          }
          val _tmpBackdropUrl: String?
          if (_cursor.isNull(_cursorIndexOfBackdropUrl)) {
            _tmpBackdropUrl = null
          } else {
            _tmpBackdropUrl = _cursor.getText(_cursorIndexOfBackdropUrl)
          }
          val _tmpYear: Int?
          if (_cursor.isNull(_cursorIndexOfYear)) {
            _tmpYear = null
          } else {
            // The Long read is cut to Int with toInt(), keeping the low 32 bits: a year of 1999 is
            // unchanged, while 4294967297 would read as 1.
            _tmpYear = _cursor.getLong(_cursorIndexOfYear).toInt()
          }
          val _tmpRating: Double?
          if (_cursor.isNull(_cursorIndexOfRating)) {
            _tmpRating = null
          } else {
            // rating is the single column read as a double.
            _tmpRating = _cursor.getDouble(_cursorIndexOfRating)
          }
          val _tmpDurationSecs: Int?
          if (_cursor.isNull(_cursorIndexOfDurationSecs)) {
            _tmpDurationSecs = null
          } else {
            _tmpDurationSecs = _cursor.getLong(_cursorIndexOfDurationSecs).toInt()
          }
          val _tmpPlot: String?
          if (_cursor.isNull(_cursorIndexOfPlot)) {
            _tmpPlot = null
          } else {
            _tmpPlot = _cursor.getText(_cursorIndexOfPlot)
          }
          val _tmpStreamUrl: String
          _tmpStreamUrl = _cursor.getText(_cursorIndexOfStreamUrl)
          val _tmpContainerExt: String?
          if (_cursor.isNull(_cursorIndexOfContainerExt)) {
            _tmpContainerExt = null
          } else {
            _tmpContainerExt = _cursor.getText(_cursorIndexOfContainerExt)
          }
          val _tmpRemoteId: String?
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _cursor.getText(_cursorIndexOfRemoteId)
          }
          val _tmpAddedAt: Long?
          if (_cursor.isNull(_cursorIndexOfAddedAt)) {
            _tmpAddedAt = null
          } else {
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt)
          }
          val _tmpSortOrder: Int
          _tmpSortOrder = _cursor.getLong(_cursorIndexOfSortOrder).toInt()
          val _tmpHttpHeaders: String?
          if (_cursor.isNull(_cursorIndexOfHttpHeaders)) {
            _tmpHttpHeaders = null
          } else {
            _tmpHttpHeaders = _cursor.getText(_cursorIndexOfHttpHeaders)
          }
          val _tmpDrmConfig: String?
          if (_cursor.isNull(_cursorIndexOfDrmConfig)) {
            _tmpDrmConfig = null
          } else {
            _tmpDrmConfig = _cursor.getText(_cursorIndexOfDrmConfig)
          }
          val _tmpManifestType: String?
          if (_cursor.isNull(_cursorIndexOfManifestType)) {
            _tmpManifestType = null
          } else {
            _tmpManifestType = _cursor.getText(_cursorIndexOfManifestType)
          }
          val _tmpContentHash: Int
          // contentHash is narrowed the same way, so values outside the Int range do not survive
          // unchanged.
          _tmpContentHash = _cursor.getLong(_cursorIndexOfContentHash).toInt()
          val _tmpCanonicalTitle: String
          _tmpCanonicalTitle = _cursor.getText(_cursorIndexOfCanonicalTitle)
          val _tmpTitleSignature: String
          _tmpTitleSignature = _cursor.getText(_cursorIndexOfTitleSignature)
          val _tmpParsedYear: Int?
          if (_cursor.isNull(_cursorIndexOfParsedYear)) {
            _tmpParsedYear = null
          } else {
            _tmpParsedYear = _cursor.getLong(_cursorIndexOfParsedYear).toInt()
          }
          val _tmpProviderLanguage: String?
          if (_cursor.isNull(_cursorIndexOfProviderLanguage)) {
            _tmpProviderLanguage = null
          } else {
            _tmpProviderLanguage = _cursor.getText(_cursorIndexOfProviderLanguage)
          }
          val _tmpQualityRank: Int
          _tmpQualityRank = _cursor.getLong(_cursorIndexOfQualityRank).toInt()
          val _tmpAdvertisedCapabilities: String?
          if (_cursor.isNull(_cursorIndexOfAdvertisedCapabilities)) {
            _tmpAdvertisedCapabilities = null
          } else {
            _tmpAdvertisedCapabilities = _cursor.getText(_cursorIndexOfAdvertisedCapabilities)
          }
          _item =
              MovieEntity(_tmpId,_tmpSourceId,_tmpCategoryId,_tmpName,_tmpPosterUrl,_tmpBackdropUrl,_tmpYear,_tmpRating,_tmpDurationSecs,_tmpPlot,_tmpStreamUrl,_tmpContainerExt,_tmpRemoteId,_tmpAddedAt,_tmpSortOrder,_tmpHttpHeaders,_tmpDrmConfig,_tmpManifestType,_tmpContentHash,_tmpCanonicalTitle,_tmpTitleSignature,_tmpParsedYear,_tmpProviderLanguage,_tmpQualityRank,_tmpAdvertisedCapabilities)
          _result.add(_item)
        }
        // This list is the try block's value and therefore the page returned to the base class.
        _result
      } finally {
        // The finally block closes the statement both after a full read and when a lookup or read
        // throws midway.
        _cursor.close()
      }
    }
  }
}
