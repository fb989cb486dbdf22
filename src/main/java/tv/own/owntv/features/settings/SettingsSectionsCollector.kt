/*
 * Converts each emitted set of names into a set of MainSection constants and drops names that
 * match no constant.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.FlowCollector
import tv.own.owntv.core.nav.MainSection

/**
 * Коллектор: Set<String> -> Set<MainSection>
 * Неизвестные имена разделов пропускаются.
 */
class SettingsSectionsCollector<T>(
    private val collector: FlowCollector<Set<MainSection>>,
    private val viewModel: SettingsViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val sections = value as Set<*>
        collector.emit(sections.mapNotNull {
            // The cast sits outside runCatching, so an element that is not a String still throws
            // ClassCastException.
            val name = it as String
            // valueOf is case-sensitive, and an unknown name becomes null here, which mapNotNull
            // leaves out; an empty set emits an empty set.
            runCatching { MainSection.valueOf(name) }.getOrNull()
        }.toSet())
    }
}
