/*
 * Maps one EPG programme entity onto Room's insert statement: createQuery gives the SQL, and bind
 * fills its thirteen placeholders by 1-based index in the same column order, writing each missing
 * optional field as SQL NULL.
 */
package tv.own.owntv.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/** Binds an [EpgProgrammeEntity] into the `epg_programmes` insert-or-replace statement. */
class EpgProgrammeInsertAdapter : EntityInsertAdapter<EpgProgrammeEntity>() {
    /**
     * An id of 0 becomes NULL through nullif, so the row receives a new key, while any row that
     * conflicts on a key or unique constraint is replaced.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `epg_programmes` (`id`,`sourceId`,`epgChannelId`,`startMs`,`stopMs`,`title`,`description`,`contentHash`,`categories`,`year`,`rating`,`lengthMin`,`episode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: EpgProgrammeEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sourceId)
        statement.bindText(3, entity.epgChannelId)
        statement.bindLong(4, entity.startMs)
        statement.bindLong(5, entity.stopMs)
        statement.bindText(6, entity.title)
        val _tmpDescription = entity.description
        if (_tmpDescription == null) statement.bindNull(7) else statement.bindText(7, _tmpDescription)
        // The hash is widened with toLong because bindLong is the only integer binder used here.
        statement.bindLong(8, entity.contentHash.toLong())
        val _tmpCategories = entity.categories
        if (_tmpCategories == null) statement.bindNull(9) else statement.bindText(9, _tmpCategories)
        val _tmpYear = entity.year
        // Year and, below, lengthMin are also bound as 64-bit integers through toLong.
        if (_tmpYear == null) statement.bindNull(10) else statement.bindLong(10, _tmpYear.toLong())
        val _tmpRating = entity.rating
        if (_tmpRating == null) statement.bindNull(11) else statement.bindText(11, _tmpRating)
        val _tmpLengthMin = entity.lengthMin
        if (_tmpLengthMin == null) statement.bindNull(12) else statement.bindLong(12, _tmpLengthMin.toLong())
        val _tmpEpisode = entity.episode
        if (_tmpEpisode == null) statement.bindNull(13) else statement.bindText(13, _tmpEpisode)
    }
}
