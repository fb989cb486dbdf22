/*
 * Creates the non-unique indexes expected for the epg_programmes table by running each stored SQL
 * statement through the transactor.
 */
package tv.own.owntv.core.repository

import androidx.room.Transactor
import androidx.room.execSQL

import tv.own.owntv.core.database.OwnTVDatabase

internal suspend fun Transactor.createEpgIndexes() {
    OwnTVDatabase.EXPECTED_NON_UNIQUE_INDEXES
        .getValue("epg_programmes")
        .forEach { sql -> execSQL(sql) }
}
