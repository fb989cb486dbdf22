package tv.own.owntv.core.sync

/**
 * Target sort order for the row with the given id.
 */
data class PositionMove(val id: Long, val sortOrder: Int)
