/*
 * Turns each value of an untyped flow into a MiniPlayerPosition by casting it to String and
 * mapping it by name.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.player.MiniPlayerPosition

/**
 * Коллектор: String -> MiniPlayerPosition
 */
class SettingsPositionCollector<T>(
    private val collector: FlowCollector<MiniPlayerPosition>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a String throws ClassCastException and ends the collection.
        val position = value as String
        collector.emit(MiniPlayerPosition.fromName(position))
    }
}
