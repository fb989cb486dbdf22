/*
 * Holds two sort-order bounds and a delta as one value.
 */
package tv.own.owntv.core.sync

data class PositionRange(val fromSortOrder: Int, val toSortOrder: Int, val delta: Int)
