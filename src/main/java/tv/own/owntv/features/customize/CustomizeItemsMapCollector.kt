/*
 * Unwraps each ItemSnapshotList into its plain item list, keeping null placeholders for rows not
 * yet loaded, and forwards that list downstream.
 */
package tv.own.owntv.features.customize

import androidx.paging.ItemSnapshotList
import kotlinx.coroutines.flow.FlowCollector

internal class CustomizeItemsMapCollector<T : Any>(
    private val downstream: FlowCollector<List<T?>>,
) : FlowCollector<ItemSnapshotList<T>> {
    override suspend fun emit(value: ItemSnapshotList<T>) {
        downstream.emit(value = value.items)
    }
}
