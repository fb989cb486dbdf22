/*
 * Registers one Room database, built on the application context under the file name "owntv.db", as
 * a Koin singleton, then registers each of its DAOs as a singleton of its own. Every DAO
 * definition resolves OwnTVDatabase through get(), so all consumers share that one instance, and
 * Koin builds it the first time the database or any DAO is requested.
 */
package tv.own.owntv.core.database

import androidx.room.Room
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The Room database on the app context, and each of its DAOs. */
val databaseModule =
    module {
        // This is the only OwnTVDatabase definition, so the DAO singles below share one connection
        // pool and one set of type converters.
        single { Room.databaseBuilder(androidContext(), OwnTVDatabase::class.java, "owntv.db").build() }
        single { get<OwnTVDatabase>().profileDao() }
        single { get<OwnTVDatabase>().sourceDao() }
        single { get<OwnTVDatabase>().categoryDao() }
        single { get<OwnTVDatabase>().channelDao() }
        single { get<OwnTVDatabase>().movieDao() }
        single { get<OwnTVDatabase>().seriesDao() }
        single { get<OwnTVDatabase>().favoriteDao() }
        single { get<OwnTVDatabase>().progressDao() }
        single { get<OwnTVDatabase>().historyDao() }
        single { get<OwnTVDatabase>().contentOrderDao() }
        single { get<OwnTVDatabase>().customCategoryDao() }
        single { get<OwnTVDatabase>().seriesSortOrderDao() }
        single { get<OwnTVDatabase>().playbackPrefsDao() }
        single { get<OwnTVDatabase>().tombstoneDao() }
        single { get<OwnTVDatabase>().downloadDao() }
        single { get<OwnTVDatabase>().subtitleDao() }
        single { get<OwnTVDatabase>().metadataDao() }
        single { get<OwnTVDatabase>().recordingDao() }
        single { get<OwnTVDatabase>().epgDao() }
        single { get<OwnTVDatabase>().reminderDao() }
        single { get<OwnTVDatabase>().catalogBackfillDao() }
        single { get<OwnTVDatabase>().trendingDao() }
        single { get<OwnTVDatabase>().userDataKeyDao() }
    }
