/*
 * Returns a factory that allocates one null slot per given flow.
 */
package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.Flow

internal fun EpgCombineArrayFactory(flowArray: Array<out Flow<Int>>): () -> Array<Int?> {
    return { arrayOfNulls(flowArray.size) }
}
