/*
 * Fetches weather for the city once, but only when the feature is enabled and a city is set, and
 * emits null otherwise or when the fetch throws.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.weather.WeatherInfo

// flatMapLatest over Triple(enabled, hasCity, city) gating the weather flow.
class WeatherFlatMapLatest(private val model: ShellViewModel) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val (enabled, hasCity, city) = value as Triple<Boolean, Boolean, String>
        val flow: Flow<Any?> = if (enabled && hasCity) {
            // The fetch runs only when emitAll below collects this flow, and runCatching turns a
            // failure into null, so exactly one value is emitted.
            flow { this.emitAll(kotlinx.coroutines.flow.flowOf<WeatherInfo?>(
                runCatching { model.weatherRepository.get(city) }.getOrNull()
            )) }
        } else flowOf(null)
        collector.emitAll(flow)
    }
}
