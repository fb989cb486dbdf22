/*
 * Reads one page of movie rows for Room's LimitOffsetPagingSource and maps each row to a
 * MovieEntity. The base class turns sourceQuery into windowed queries, watches the given tables
 * for changes, and calls convertRows once per page load. convertRows prepares the windowed SQL on
 * a read-only connection taken through movieDao.__db and binds its arguments. It then finds all
 * column indexes up front and reads row after row into entities. The order and selection of movies
 * come only from sourceQuery; this class maps whatever rows it yields.
 */
package tv.own.owntv.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.DBUtil
import androidx.room.util.SQLiteStatementUtil

import tv.own.owntv.core.database.entity.MovieEntity

/**
 * The tables array is spread into the base class's vararg, and only writes to those tables mark
 * loaded pages invalid. It should list every table sourceQuery touches. The base class uses db,
 * but row reads go through movieDao.__db.
 */
class PagingAllMoviesSource(
    sourceQuery: RoomRawQuery,
    private val movieDao: MovieDao_Impl,
    db: RoomDatabase,
    tables: Array<String>
) : LimitOffsetPagingSource<MovieEntity>(
    sourceQuery = sourceQuery,
    db = db,
    tables = *tables
) {
    /**
     * limitOffsetQuery is the page-sized query built by the base class. The result holds one
     * entity per returned row, in the same order, and is empty when the offset lies beyond the
     * data.
     */
    override suspend fun convertRows(limitOffsetQuery: androidx.room.RoomRawQuery, itemCount: Int): List<MovieEntity> {
        // The two flags mean read-only and outside a transaction. Whatever the block returns is
        // the value of convertRows, and exceptions from the block pass through to the caller.
        return DBUtil.performSuspending(movieDao.__db, true, false) { connection ->
            val stmt = connection.prepare(limitOffsetQuery.sql)
            // Bindings from limitOffsetQuery are applied between prepare and the first step, which
            // is the only point where they take effect for this run.
            limitOffsetQuery.bindingFunction.invoke(stmt)
            // The statement is closed in finally, so it is released both after a full read and
            // when any lookup or getter throws.
            try {
                // Each index is looked up once per page, so reordering the SELECT list needs no
                // change here. All 25 names must be present in the result. A query that omits, for
                // example, advertisedCapabilities throws from getColumnIndexOrThrow before any
                // entity is built.
                val _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "id")
                val _columnIndexOfSourceId = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "sourceId")
                val _columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "categoryId")
                val _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "name")
                val _columnIndexOfPosterUrl = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "posterUrl")
                val _columnIndexOfBackdropUrl = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "backdropUrl")
                val _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "year")
                val _columnIndexOfRating = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "rating")
                val _columnIndexOfDurationSecs = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "durationSecs")
                val _columnIndexOfPlot = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "plot")
                val _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "streamUrl")
                val _columnIndexOfContainerExt = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "containerExt")
                val _columnIndexOfRemoteId = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "remoteId")
                val _columnIndexOfAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "addedAt")
                val _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "sortOrder")
                val _columnIndexOfHttpHeaders = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "httpHeaders")
                val _columnIndexOfDrmConfig = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "drmConfig")
                val _columnIndexOfManifestType = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "manifestType")
                val _columnIndexOfContentHash = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "contentHash")
                val _columnIndexOfCanonicalTitle = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "canonicalTitle")
                val _columnIndexOfTitleSignature = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "titleSignature")
                val _columnIndexOfParsedYear = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "parsedYear")
                val _columnIndexOfProviderLanguage = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "providerLanguage")
                val _columnIndexOfQualityRank = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "qualityRank")
                val _columnIndexOfAdvertisedCapabilities = SQLiteStatementUtil.getColumnIndexOrThrow(stmt, "advertisedCapabilities")
                // If the page window is empty, the loop never runs and this empty list is
                // returned.
                val _result = mutableListOf<MovieEntity>()
                // Each true from step() means one more row is available. false ends the loop after
                // the last row.
                while (stmt.step()) {
                    val _item: MovieEntity
                    val _tmpId: Long
                    _tmpId = stmt.getLong(_columnIndexOfId)
                    val _tmpSourceId: Long
                    _tmpSourceId = stmt.getLong(_columnIndexOfSourceId)
                    // For nullable columns, isNull is checked before the getter, so a SQL NULL
                    // turns into Kotlin null and not a default number or text.
                    val _tmpCategoryId: Long?
                    if (stmt.isNull(_columnIndexOfCategoryId)) {
                        _tmpCategoryId = null
                    } else {
                        _tmpCategoryId = stmt.getLong(_columnIndexOfCategoryId)
                    }
                    val _tmpName: String
                    // The non-null String columns (name, streamUrl, canonicalTitle and
                    // titleSignature) are read with getText and no null check.
                    _tmpName = stmt.getText(_columnIndexOfName)
                    val _tmpPosterUrl: String?
                    if (stmt.isNull(_columnIndexOfPosterUrl)) {
                        _tmpPosterUrl = null
                    } else {
                        _tmpPosterUrl = stmt.getText(_columnIndexOfPosterUrl)
                    }
                    val _tmpBackdropUrl: String?
                    if (stmt.isNull(_columnIndexOfBackdropUrl)) {
                        _tmpBackdropUrl = null
                    } else {
                        _tmpBackdropUrl = stmt.getText(_columnIndexOfBackdropUrl)
                    }
                    val _tmpYear: Int?
                    if (stmt.isNull(_columnIndexOfYear)) {
                        _tmpYear = null
                    } else {
                        // Integer columns arrive as Long and toInt() keeps the low 32 bits. 1999
                        // stays 1999, while 4294967298 would become 2. Year, durationSecs,
                        // sortOrder, contentHash, parsedYear and qualityRank all go through this
                        // narrowing.
                        _tmpYear = stmt.getLong(_columnIndexOfYear).toInt()
                    }
                    val _tmpRating: Double?
                    if (stmt.isNull(_columnIndexOfRating)) {
                        _tmpRating = null
                    } else {
                        // rating is read as a Double, the only column read that way.
                        _tmpRating = stmt.getDouble(_columnIndexOfRating)
                    }
                    val _tmpDurationSecs: Int?
                    if (stmt.isNull(_columnIndexOfDurationSecs)) {
                        _tmpDurationSecs = null
                    } else {
                        _tmpDurationSecs = stmt.getLong(_columnIndexOfDurationSecs).toInt()
                    }
                    val _tmpPlot: String?
                    if (stmt.isNull(_columnIndexOfPlot)) {
                        _tmpPlot = null
                    } else {
                        _tmpPlot = stmt.getText(_columnIndexOfPlot)
                    }
                    val _tmpStreamUrl: String
                    _tmpStreamUrl = stmt.getText(_columnIndexOfStreamUrl)
                    val _tmpContainerExt: String?
                    if (stmt.isNull(_columnIndexOfContainerExt)) {
                        _tmpContainerExt = null
                    } else {
                        _tmpContainerExt = stmt.getText(_columnIndexOfContainerExt)
                    }
                    val _tmpRemoteId: String?
                    if (stmt.isNull(_columnIndexOfRemoteId)) {
                        _tmpRemoteId = null
                    } else {
                        _tmpRemoteId = stmt.getText(_columnIndexOfRemoteId)
                    }
                    val _tmpAddedAt: Long?
                    if (stmt.isNull(_columnIndexOfAddedAt)) {
                        _tmpAddedAt = null
                    } else {
                        // addedAt keeps the full Long width, so it is never truncated. NULL still
                        // yields null.
                        _tmpAddedAt = stmt.getLong(_columnIndexOfAddedAt)
                    }
                    val _tmpSortOrder: Int
                    // sortOrder is a non-null Int read with no isNull guard. contentHash and
                    // qualityRank follow the same rule further down.
                    _tmpSortOrder = stmt.getLong(_columnIndexOfSortOrder).toInt()
                    val _tmpHttpHeaders: String?
                    if (stmt.isNull(_columnIndexOfHttpHeaders)) {
                        _tmpHttpHeaders = null
                    } else {
                        _tmpHttpHeaders = stmt.getText(_columnIndexOfHttpHeaders)
                    }
                    val _tmpDrmConfig: String?
                    if (stmt.isNull(_columnIndexOfDrmConfig)) {
                        _tmpDrmConfig = null
                    } else {
                        _tmpDrmConfig = stmt.getText(_columnIndexOfDrmConfig)
                    }
                    val _tmpManifestType: String?
                    if (stmt.isNull(_columnIndexOfManifestType)) {
                        _tmpManifestType = null
                    } else {
                        _tmpManifestType = stmt.getText(_columnIndexOfManifestType)
                    }
                    val _tmpContentHash: Int
                    _tmpContentHash = stmt.getLong(_columnIndexOfContentHash).toInt()
                    val _tmpCanonicalTitle: String
                    _tmpCanonicalTitle = stmt.getText(_columnIndexOfCanonicalTitle)
                    val _tmpTitleSignature: String
                    _tmpTitleSignature = stmt.getText(_columnIndexOfTitleSignature)
                    val _tmpParsedYear: Int?
                    if (stmt.isNull(_columnIndexOfParsedYear)) {
                        _tmpParsedYear = null
                    } else {
                        _tmpParsedYear = stmt.getLong(_columnIndexOfParsedYear).toInt()
                    }
                    val _tmpProviderLanguage: String?
                    if (stmt.isNull(_columnIndexOfProviderLanguage)) {
                        _tmpProviderLanguage = null
                    } else {
                        _tmpProviderLanguage = stmt.getText(_columnIndexOfProviderLanguage)
                    }
                    val _tmpQualityRank: Int
                    _tmpQualityRank = stmt.getLong(_columnIndexOfQualityRank).toInt()
                    val _tmpAdvertisedCapabilities: String?
                    if (stmt.isNull(_columnIndexOfAdvertisedCapabilities)) {
                        _tmpAdvertisedCapabilities = null
                    } else {
                        _tmpAdvertisedCapabilities = stmt.getText(_columnIndexOfAdvertisedCapabilities)
                    }
                    // The constructor takes these values by position. Their order must follow
                    // MovieEntity's parameter list, and any new or moved field needs its lookup,
                    // read and position added here in step. Otherwise same-typed values swap
                    // without any error.
                    _item =
                        MovieEntity(
                            _tmpId,
                            _tmpSourceId,
                            _tmpCategoryId,
                            _tmpName,
                            _tmpPosterUrl,
                            _tmpBackdropUrl,
                            _tmpYear,
                            _tmpRating,
                            _tmpDurationSecs,
                            _tmpPlot,
                            _tmpStreamUrl,
                            _tmpContainerExt,
                            _tmpRemoteId,
                            _tmpAddedAt,
                            _tmpSortOrder,
                            _tmpHttpHeaders,
                            _tmpDrmConfig,
                            _tmpManifestType,
                            _tmpContentHash,
                            _tmpCanonicalTitle,
                            _tmpTitleSignature,
                            _tmpParsedYear,
                            _tmpProviderLanguage,
                            _tmpQualityRank,
                            _tmpAdvertisedCapabilities,
                        )
                    // Entities are added in the order step() returns rows, which keeps
                    // sourceQuery's ordering.
                    _result.add(_item)
                }
                // The labeled return leaves only the performSuspending block, and that block's
                // value is what convertRows returns. The finally block runs before the list is
                // handed back.
                return@performSuspending _result
            } finally {
                // The prepared statement is closed here on every path out of the try block.
                stmt.close()
            }
        }
    }
}
