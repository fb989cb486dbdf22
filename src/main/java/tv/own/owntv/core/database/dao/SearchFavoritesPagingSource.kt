/*
 * Serves paged movie search results: the base LimitOffsetPagingSource takes the given raw query,
 * adds a LIMIT and OFFSET for each requested page, and passes that limited query to convertRows,
 * which reads the rows into MovieEntity objects. The tables handed to the base class are the ones
 * it watches, so a write to any of them invalidates this source and paging creates a new one. Each
 * page prepares, binds, steps and closes its own statement on a read-only connection from the
 * MovieDao_Impl's __db, so no cursor or state carries over between loads.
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
 * Holds the MovieDao_Impl only to reach its __db for row reads; db and tables go straight to the
 * base class, which uses them for the count query, the paged query and invalidation tracking.
 */
internal class SearchFavoritesPagingSource(
  sourceQuery: RoomRawQuery,
  private val _builderArg: MovieDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<MovieEntity>(sourceQuery, db, *tables) {
  /**
   * Builds one page of entities in the order the query returns rows; itemCount is not read, so the
   * page size comes only from the LIMIT already inside limitOffsetQuery. A page with no rows
   * yields an empty list.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
      List<MovieEntity> {
    // true asks for a read-only connection and false for no transaction; the value of the lambda,
    // the filled list, becomes the method's result.
    return performSuspending(_builderArg.__db, true, false) { _connection ->
      val _cursor: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
      // Binds the query's arguments, including this page's limit and offset, onto the prepared
      // statement; it has to happen before the first step(), since stepping executes the
      // statement.
      limitOffsetQuery.getBindingFunction().invoke(_cursor)
      try {
        // Columns are looked up by name, so the SELECT may list them in any order, but every name
        // here must be present: a missing one throws before any row is read.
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
        // step() moves to the next row and returns false when none remain, so the body runs once
        // per row in the page.
        while (_cursor.step()) {
          val _item: MovieEntity
          val _tmpId: Long
          // This column has no isNull branch, and neither do sourceId, name, streamUrl, sortOrder,
          // contentHash, canonicalTitle, titleSignature and qualityRank; each fills a non-null
          // local.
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
            // Integer columns are read as Long and narrowed with toInt(), which keeps only the low
            // 32 bits: 2024 stays 2024, but 4294967297 would become 1.
            _tmpYear = _cursor.getLong(_cursorIndexOfYear).toInt()
          }
          val _tmpRating: Double?
          if (_cursor.isNull(_cursorIndexOfRating)) {
            _tmpRating = null
          } else {
            // rating is the only column read as a floating-point value.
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
          // contentHash passes through the same Long-to-Int narrowing, so only values inside the
          // Int range come back unchanged.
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
        // The list is the value of the try block and so the page handed back to the base class.
        _result
      } finally {
        // Closing in finally frees the statement whether all rows were read or a lookup or read
        // threw partway through.
        _cursor.close()
      }
    }
  }
}
