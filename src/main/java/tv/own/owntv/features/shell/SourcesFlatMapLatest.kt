/*
 * Turns a profile id into the stream of that profile's source lists from sourceRepository, with a
 * single empty list for a negative id.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.database.entity.SourceEntity

// flatMapLatest { if (it < 0L) flowOf(emptyList()) else sourceRepository.observeSources(it) }
class SourcesFlatMapLatest(private val model: ShellViewModel) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        // Casting through Number accepts Int or Long ids, and a value that is not a number throws
        // ClassCastException.
        val pid = (value as Number).toLong()
        val flow: Flow<Any?> =
            if (pid < 0L) flowOf(emptyList<SourceEntity>()) else model.sourceRepository.observeSources(pid)
        collector.emitAll(flow)
    }
}
