package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.SeriesDao

/**
 * Writes each move's id together with its new sort order, as two parallel lists.
 */
internal suspend fun SeriesDao.applyPositionMoves(moves: List<PositionMove>) =
    applyPositionMoves(
        moves.map { it.id },
        moves.map { it.sortOrder },
    )
