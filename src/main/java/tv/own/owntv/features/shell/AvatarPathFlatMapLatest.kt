/*
 * Turns a profile id into a stream of that profile's avatar path; a negative id, a missing profile
 * or a null path each give an empty string.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

// flatMapLatest { if (it < 0L) flowOf("") else profileDao.observeById(it).map { p -> p?.avatarPath.orEmpty() } }
class AvatarPathFlatMapLatest(private val model: ShellViewModel) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val id = (value as Number).toLong()
        val flow: Flow<Any?> =
            if (id < 0L) flowOf("")
            else model.profileDao.observeById(id).map { p -> p?.avatarPath.orEmpty() }
        // emitAll suspends while the chosen flow runs and passes each of its values on in order;
        // flowOf("") completes after one.
        collector.emitAll(flow)
    }
}
