/*
 * Wraps a SettingsRepository so its sheet-width lookup can be passed wherever a function from
 * PanelSection to Flow<Int> is expected, with each call delegating directly.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.settings.PanelSection
import tv.own.owntv.core.settings.SettingsRepository

/** Adapts the repository's sheet-width query to a [Function1]. */
private class CinematicSheetWidthsFunction(
    private val repository: SettingsRepository,
) : (PanelSection) -> Flow<Int> {
    override fun invoke(panel: PanelSection): Flow<Int> = repository.cinematicSheetWidth(panel)
}
