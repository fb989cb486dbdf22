/*
 * Holds two shared composable lambdas: a live settings preview for column content, and layout
 * preview bars.
 */
package tv.own.owntv.features.shell.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.settings.SettingsLivePreview

internal object SettingsScreenSingletons {
    val lambda_1: @Composable (ColumnScope.() -> Unit) = { SettingsLivePreview() }

    /**
     * valueOf throws IllegalArgumentException when the string matches no VodLayout constant name
     * exactly.
     */
    val lambda_2: @Composable ((String) -> Unit) = { layoutStr -> VodLayoutPreviewBars(SettingsRepository.VodLayout.valueOf(layoutStr)) }
}
