/*
 * Each invocation fetches weather for one location from the view model's weather repository and
 * emits exactly one value to the collector.
 */
package tv.own.owntv.features.shell

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.weather.WeatherInfo

private class WeatherEmitter(private val viewModel: ShellViewModel, private val loc: String) : suspend (FlowCollector<WeatherInfo?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<WeatherInfo?>) {
        val info = viewModel.weatherRepository.get(loc)
        collector.emit(info)
    }
}
