package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.settings.PanelSection
import tv.own.owntv.core.settings.SettingsRepository

/** Adapts the repository's details-panel height query to a [Function1]. */
private class CinematicDetailsHeightsFunction(
    private val repository: SettingsRepository,
) : (PanelSection) -> Flow<Int> {
    /**
     * Each call returns the repository's flow for that panel; nothing is cached here.
     */
    override fun invoke(panel: PanelSection): Flow<Int> = repository.cinematicDetailsHeight(panel)
}
