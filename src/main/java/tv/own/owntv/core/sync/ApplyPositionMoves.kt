/*
 * Splits moves into parallel id and sort-order lists, matched by index, for one DAO call.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.database.dao.MovieDao

suspend fun applyPositionMoves(movieDao: MovieDao, moves: List<PositionMove>) {
    val ids = moves.map { it.id }
    val sortOrders = moves.map { it.sortOrder }
    movieDao.applyPositionMoves(ids, sortOrders)
}
