/*
 * Supplies combineInternal with an empty array, one null slot per flow, to hold each flow's latest
 * rail-count map.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.Flow

import tv.own.owntv.core.live.LiveKey

class RailCountsFlowArray(
    private val flowArray: Array<Flow<Map<LiveKey, Int>>>
) : Function0<Array<Map<LiveKey, Int>?>> {
    override fun invoke(): Array<Map<LiveKey, Int>?> = arrayOfNulls(size = flowArray.size)
}
