package tv.own.owntv.features.series

import kotlinx.coroutines.flow.Flow

// Supplies the per-flow slot array used when combining the rail count maps.
class RailCountsArrayProvider(
    private val flowArray: Array<out Flow<*>>,
) : () -> Array<Map<*, *>?> {
    override operator fun invoke(): Array<Map<*, *>?> {
        // Array length must equal the number of flows; every slot starts null.
        return arrayOfNulls(flowArray.size)
    }
}
