package tv.own.owntv

import androidx.room.useWriterConnection
import org.koin.android.ext.android.getKoinScope
import tv.own.owntv.core.database.OwnTVDatabase

/**
 * Database-liveness probe: resolves the [OwnTVDatabase] from the
 * activity's Koin scope and opens (and releases) a writer connection.
 */
@OptIn(org.koin.core.annotation.KoinInternalApi::class)
internal suspend fun MainActivity.probeDatabaseWorker() {
    // Opening and releasing a writer connection with an empty block is the whole probe; nothing is
    // read or written.
    val db: OwnTVDatabase = getKoinScope().get()
    db.useWriterConnection { }
}
