package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector

/** Maps a nullable [Int] selection to whether it's active (non-null). */
private class OwnTVShellMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    /**
     * Any non-null value emits true, including zero; only null emits false.
     */
    override suspend fun emit(value: T) =
        collector.emit(value != null)
}
