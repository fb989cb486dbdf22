/*
 * Exposes the settings repository's panel shares for one panel section as a flow, passing the
 * section through unchanged.
 */
package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.settings.PanelSection
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.core.settings.SettingsRepository

private fun SettingsRepository.panelShares(section: PanelSection): Flow<PanelShares> = panelShares(section)
