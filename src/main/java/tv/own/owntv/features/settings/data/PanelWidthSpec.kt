package tv.own.owntv.features.settings.data

import androidx.compose.ui.unit.Dp

/** Immutable widths of the Settings category, list and preview panels. */
data class PanelWidthSpec(
    val category: Dp,
    val list: Dp,
    val preview: Dp,
)
