/*
 * Collector adapter that parses each incoming JSON string into a SportsConfig before passing it
 * downstream.
 */
package tv.own.owntv.core.settings

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.core.sports.SportsConfig

class SportsConfigCollector(
    private val collector: FlowCollector<SportsConfig>,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val json = value
        // Nothing is caught here, so fromJson alone decides what odd input yields.
        collector.emit(SportsConfig.fromJson(json))
    }
}
