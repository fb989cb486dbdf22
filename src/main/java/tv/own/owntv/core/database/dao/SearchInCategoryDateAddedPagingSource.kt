/*
 * Turns each page of a movie search query into a list of MovieEntity objects for Room's paging.
 * The constructor hands the raw query, the database and the watched table names to
 * LimitOffsetPagingSource. That superclass pages the query with LIMIT and OFFSET, calls
 * convertRows once per page load, and invalidates the source when any listed table changes.
 * convertRows prepares the page query on the dao's database, binds its arguments, looks up every
 * column index once and then reads rows in order until the statement runs out. Any date-added
 * ordering lives only in the SQL passed in, and the row mapping here is the same as in
 * SearchInCategoryPagingSource.
 */
package tv.own.owntv.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.DBUtil
import androidx.room.util.SQLiteStatementUtil
import tv.own.owntv.core.database.entity.MovieEntity

/** Paging source that maps rows of the in-category search query sorted by date added to [MovieEntity]. */
internal class SearchInCategoryDateAddedPagingSource(
    rawQuery: RoomRawQuery,
    private val dao: MovieDao_Impl,
    db: RoomDatabase,
    tables: Array<String>,
) : LimitOffsetPagingSource<MovieEntity>(rawQuery, db, *tables) {
    /**
     * The superclass calls this for every page, and the returned list keeps the row order the SQL
     * produced. performSuspending is given read-only true and transaction false, so the page is
     * read by one prepared statement without a surrounding transaction.
     */
    override suspend fun convertRows(
        limitOffsetQuery: RoomRawQuery,
        itemCount: Int,
    ): List<MovieEntity> = DBUtil.performSuspending(dao.__db, true, false) { _connection ->
        val _stmt = _connection.prepare(limitOffsetQuery.sql)
        // The arguments carried by the page query are bound before the first step, because
        // stepping reads results under whatever values are bound at that moment.
        limitOffsetQuery.bindingFunction.invoke(_stmt)
        // The try opens only after prepare and binding, and its finally closes the statement
        // whether the mapping below finishes or throws.
        try {
            ArrayList<MovieEntity>().apply {
                // Indices are looked up by name once per page rather than once per row. Each
                // lookup throws if the result set has no column of that name, so renaming an
                // entity column or narrowing the SELECT makes the first page load fail here.
                val _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceId")
                val _columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt, "categoryId",
                )
                val _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPosterUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "posterUrl")
                val _columnIndexOfBackdropUrl = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt, "backdropUrl",
                )
                val _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year")
                val _columnIndexOfRating = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rating")
                val _columnIndexOfDurationSecs = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt, "durationSecs",
                )
                val _columnIndexOfPlot = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plot")
                val _columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "streamUrl")
                val _columnIndexOfContainerExt = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt, "containerExt",
                )
                val _columnIndexOfRemoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteId")
                val _columnIndexOfAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addedAt")
                val _columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt, "sortOrder",
                )
                val _columnIndexOfHttpHeaders = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt, "httpHeaders",
                )
                val _columnIndexOfDrmConfig = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "drmConfig")
                val _columnIndexOfManifestType = SQLiteStatementUtil.getColumnIndexOrThrow(
                    _stmt, "manifestType",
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
                // step returns true while a row is available and false after the last one, so the
                // list gets exactly one entity per row; for example, a page of 20 matching rows
                // yields 20 entities, and no rows yields an empty list.
                while (_stmt.step()) {
                    // Fields that the entity allows to be null are checked with isNull first, so
                    // SQL NULL becomes Kotlin null. id, sourceId, name, streamUrl, sortOrder,
                    // contentHash, canonicalTitle, titleSignature and qualityRank are read with no
                    // such check.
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
                                // year is read as a Long and narrowed with toInt, which keeps the
                                // low 32 bits, so a value such as 2019 comes through unchanged.
                                _stmt.getLong(
                                    _columnIndexOfYear,
                                ).toInt()
                            },
                            rating = if (_stmt.isNull(_columnIndexOfRating)) {
                                null
                            } else {
                                // rating is the only column read with getDouble, so a fractional
                                // value such as 7.5 keeps its fraction.
                                _stmt.getDouble(_columnIndexOfRating)
                            },
                            durationSecs = if (_stmt.isNull(_columnIndexOfDurationSecs)) {
                                null
                            } else {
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
                                // addedAt stays a Long with no toInt, unlike the integer columns
                                // around it, so values beyond the Int range keep all 64 bits.
                                _stmt.getLong(_columnIndexOfAddedAt)
                            },
                            sortOrder = _stmt.getLong(
                                _columnIndexOfSortOrder,
                            ).toInt(),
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
                                // parsedYear gets the same null check and narrowing as year: NULL
                                // stays null and 2015 reads as 2015.
                                _stmt.getLong(_columnIndexOfParsedYear).toInt()
                            },
                            providerLanguage = if (_stmt.isNull(_columnIndexOfProviderLanguage)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfProviderLanguage)
                            },
                            qualityRank = _stmt.getLong(_columnIndexOfQualityRank).toInt(),
                            advertisedCapabilities = if (_stmt.isNull(_columnIndexOfAdvertisedCapabilities)) {
                                null
                            } else {
                                _stmt.getText(_columnIndexOfAdvertisedCapabilities)
                            },
                        ),
                    )
                }
            }
        } finally {
            // Closing here releases this page's statement even when a column lookup or read has
            // thrown, and the next page load prepares a fresh one.
            _stmt.close()
        }
    }
}
