package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

// flatMapLatest over Triple(enabled, hasCity, city) gating the weather flow.
class WeatherFlatMapLatest(private val model: ShellViewModel) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        @Suppress("UNCHECKED_CAST")
        val (enabled, hasCity, city) = value as Triple<Boolean, Boolean, String>
        // The provider is called once per Triple, only when enabled and hasCity are both true. Any
        // thrown failure becomes null, as do the disabled and cityless cases.
        val flow: Flow<Any?> = if (enabled && hasCity) {
            flow { this.emitAll(kotlinx.coroutines.flow.flowOf<WeatherNow?>(
                runCatching { model.weatherProvider.current(city) }.getOrNull()
            )) }
        } else flowOf(null)
        collector.emitAll(flow)
    }
}
