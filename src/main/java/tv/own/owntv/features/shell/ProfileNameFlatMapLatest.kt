package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// flatMapLatest { if (it < 0L) flowOf("") else combine(profile, sources, defaultSourceId) { ... } }
class ProfileNameFlatMapLatest(private val model: ShellViewModel) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val id = (value as Number).toLong()
        // A negative id emits an empty string once. combine emits nothing until the profile,
        // sources and defaultSourceId flows have each emitted. After that, a change in any of them
        // re-emits the name shown for the profile (a generic one shows its playlist's).
        val flow: Flow<Any?> =
            if (id < 0L) flowOf("")
            else combine(
                model.profileDao.observeById(id),
                model.sourceRepository.observeSources(id),
                model.settings.defaultSourceId,
            ) { profile, sources, defaultId -> ProfileNameLambda()(profile, sources, defaultId) }
        collector.emitAll(flow)
    }
}
