/*
 * Converts each page of a movie search query into MovieEntity objects for Room's paging. The
 * constructor passes the raw query, the database and the table names to LimitOffsetPagingSource,
 * which pages the query with LIMIT and OFFSET, calls convertRows for every page and invalidates
 * itself when a listed table changes. The only thing read from the dao is its __db, which is the
 * database convertRows runs on. Filtering and row order come from the SQL the caller supplies. The
 * mapping below resolves each column by name and fills one MovieEntity per row, field for field as
 * in SearchInCategoryDateAddedPagingSource.
 */
package tv.own.owntv.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.DBUtil
import androidx.room.util.SQLiteStatementUtil
import tv.own.owntv.core.database.entity.MovieEntity

/** Paging source that maps rows of the in-category search query to [MovieEntity]. */
internal class SearchInCategoryPagingSource(
    rawQuery: RoomRawQuery,
    private val dao: MovieDao_Impl,
    db: RoomDatabase,
    tables: Array<String>,
) : LimitOffsetPagingSource<MovieEntity>(rawQuery, db, *tables) {
    /**
     * Runs inside performSuspending with the read-only flag set and no transaction, so each page
     * is fetched with a single prepared statement. The list returned here becomes the data of the
     * page the superclass hands back to Paging.
     */
    override suspend fun convertRows(
        limitOffsetQuery: RoomRawQuery,
        itemCount: Int,
    ): List<MovieEntity> = DBUtil.performSuspending(dao.__db, true, false) { _connection ->
        val _stmt = _connection.prepare(limitOffsetQuery.sql)
        // Arguments are bound once, before the first step. The statement is never reset or rebound
        // afterwards, so it serves a single pass over this page.
        limitOffsetQuery.bindingFunction.invoke(_stmt)
        // Everything that reads the statement sits inside this try, so the finally block releases
        // it on the normal path and when an exception is thrown.
        try {
            ArrayList<MovieEntity>().apply {
                // Each index is resolved by column name rather than by position, so the mapping
                // still holds if the query lists its columns in another order. A missing name
                // throws before any row is read, and the whole page load fails with that
                // exception.
                val _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceId")
                val _columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "categoryId",
                )
                val _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPosterUrl = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "posterUrl",
                )
                val _columnIndexOfBackdropUrl = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "backdropUrl",
                )
                val _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year")
                val _columnIndexOfRating = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "rating",
                )
                val _columnIndexOfDurationSecs = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "durationSecs",
                )
                val _columnIndexOfPlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plot")
                val _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "streamUrl",
                )
                val _columnIndexOfContainerExt = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "containerExt",
                )
                val _columnIndexOfRemoteId = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "remoteId",
                )
                val _columnIndexOfAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "addedAt",
                )
                val _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "sortOrder",
                )
                val _columnIndexOfHttpHeaders = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "httpHeaders",
                )
                val _columnIndexOfDrmConfig = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "drmConfig",
                )
                val _columnIndexOfManifestType = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt,
                    "manifestType",
                )
                val _columnIndexOfContentHash =
                    SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentHash")
                val _columnIndexOfCanonicalTitle =
                    SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "canonicalTitle")
                val _columnIndexOfTitleSignature =
                    SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "titleSignature")
                val _columnIndexOfParsedYear =
                    SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parsedYear")
                val _columnIndexOfProviderLanguage =
                    SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "providerLanguage")
                val _columnIndexOfQualityRank =
                    SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityRank")
                val _columnIndexOfAdvertisedCapabilities =
                    SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "advertisedCapabilities")
                // An empty result, such as a search term that matches nothing in the category or
                // an offset past the last row, ends the loop at once and yields an empty list.
                while (_stmt.step()) {
                    // Each nullable entity field is guarded by isNull so that a SQL NULL becomes
                    // Kotlin null. Fields read without a guard are taken to hold a value in every
                    // row.
                    add(
                        MovieEntity(
                            id = _stmt.getLong(_columnIndexOfId),
                            sourceId = _stmt.getLong(_columnIndexOfSourceId),
                            categoryId = if (_stmt.isNull(_columnIndexOfCategoryId)) {
                                null
                            } else {
                                _stmt.getLong(_columnIndexOfCategoryId)
                            },
                            name = _stmt.getText(_columnIndexOfName),
                            posterUrl = if (_stmt.isNull(_columnIndexOfPosterUrl)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfPosterUrl)
                            },
                            backdropUrl = if (_stmt.isNull(_columnIndexOfBackdropUrl)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfBackdropUrl)
                            },
                            year = if (_stmt.isNull(_columnIndexOfYear)) {
                                null
                            } else {
                                _stmt.getLong(_columnIndexOfYear).toInt()
                            },
                            rating = if (_stmt.isNull(_columnIndexOfRating)) {
                                null
                            } else {
                                // getDouble keeps fractional ratings: 6.8 stays 6.8 instead of
                                // losing its fraction the way the toInt columns would.
                                _stmt.getDouble(_columnIndexOfRating)
                            },
                            durationSecs = if (_stmt.isNull(_columnIndexOfDurationSecs)) {
                                null
                            } else {
                                // Integer columns that fill Int fields go through getLong and then
                                // toInt, which keeps only the low 32 bits. An in-range value such
                                // as a duration of 5400 seconds comes through unchanged.
                                _stmt.getLong(_columnIndexOfDurationSecs).toInt()
                            },
                            plot = if (_stmt.isNull(_columnIndexOfPlot)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfPlot)
                            },
                            streamUrl = _stmt.getText(_columnIndexOfStreamUrl),
                            containerExt = if (_stmt.isNull(_columnIndexOfContainerExt)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfContainerExt)
                            },
                            remoteId = if (_stmt.isNull(_columnIndexOfRemoteId)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfRemoteId)
                            },
                            addedAt = if (_stmt.isNull(_columnIndexOfAddedAt)) {
                                null
                            } else {
                                // addedAt is the one integer column left as a Long, so it keeps
                                // all 64 bits, while the neighbouring integer columns are narrowed
                                // to Int.
                                _stmt.getLong(
                                    _columnIndexOfAddedAt,
                                )
                            },
                            sortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt(),
                            httpHeaders = if (_stmt.isNull(_columnIndexOfHttpHeaders)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfHttpHeaders)
                            },
                            drmConfig = if (_stmt.isNull(_columnIndexOfDrmConfig)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfDrmConfig)
                            },
                            manifestType = if (_stmt.isNull(_columnIndexOfManifestType)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfManifestType)
                            },
                            contentHash = _stmt.getLong(_columnIndexOfContentHash).toInt(),
                            canonicalTitle = _stmt.getText(_columnIndexOfCanonicalTitle),
                            titleSignature = _stmt.getText(_columnIndexOfTitleSignature),
                            parsedYear = if (_stmt.isNull(_columnIndexOfParsedYear)) {
                                null
                            } else {
                                // parsedYear is nullable and narrowed the same way as year, so
                                // NULL stays null and 2015 reads as 2015.
                                _stmt.getLong(_columnIndexOfParsedYear).toInt()
                            },
                            providerLanguage = if (_stmt.isNull(_columnIndexOfProviderLanguage)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfProviderLanguage)
                            },
                            qualityRank = _stmt.getLong(_columnIndexOfQualityRank).toInt(),
                            advertisedCapabilities =
                                if (_stmt.isNull(_columnIndexOfAdvertisedCapabilities)) {
                                    null
                                } else {
                                    // advertisedCapabilities is the last column mapped. When it is
                                    // NULL the entity gets null, and otherwise it gets the stored
                                    // text as it is.
                                    _stmt.getText(_columnIndexOfAdvertisedCapabilities)
                                },
                        ),
                    )
                }
            }
        } finally {
            // The finally block closes the statement on every page load, including one that failed
            // while mapping, and the next load prepares a new statement from the page query.
            _stmt.close()
        }
    }
}
