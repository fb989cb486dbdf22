/*
 * Maps one EPG channel entity onto Room's insert statement: createQuery supplies the SQL, and bind
 * fills its seven placeholders in column order, writing each missing optional value as SQL NULL.
 */
package tv.own.owntv.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tv.own.owntv.core.database.entity.EpgChannelEntity

/** Binds an [EpgChannelEntity] into the `epg_channels` insert-or-replace statement. */
class EpgChannelInsertAdapter : EntityInsertAdapter<EpgChannelEntity>() {
    /**
     * nullif turns a zero id into NULL, so the row gets a new key; with OR REPLACE, an existing
     * row that clashes on a key or unique constraint is deleted and this one is inserted.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `epg_channels` (`id`,`sourceId`,`epgChannelId`,`displayName`,`iconUrl`,`normName`,`normId`) VALUES (nullif(?, 0),?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: EpgChannelEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sourceId)
        statement.bindText(3, entity.epgChannelId)
        val _tmpDisplayName = entity.displayName
        if (_tmpDisplayName == null) statement.bindNull(4) else statement.bindText(4, _tmpDisplayName)
        val _tmpIconUrl = entity.iconUrl
        if (_tmpIconUrl == null) statement.bindNull(5) else statement.bindText(5, _tmpIconUrl)
        val _tmpNormName = entity.normName
        if (_tmpNormName == null) statement.bindNull(6) else statement.bindText(6, _tmpNormName)
        val _tmpNormId = entity.normId
        if (_tmpNormId == null) statement.bindNull(7) else statement.bindText(7, _tmpNormId)
    }
}
