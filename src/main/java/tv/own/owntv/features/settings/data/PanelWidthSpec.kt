package tv.own.owntv.features.settings.data

import androidx.compose.ui.unit.Dp

/** Immutable widths of the Settings category, list and preview panels. */
data class PanelWidthSpec(
    val category: Dp,
    val list: Dp,
    val preview: Dp,
)

/**
 * Splits [span] less the fixed [gaps] between the panels by the percentage [shares]: 30/50/20 of a
 * 1000 dp span with 40 dp of gaps gives 288, 480 and 192 dp.
 */
fun computePanelWidths(shares: tv.own.owntv.core.settings.PanelShares, span: Dp, gaps: Dp): PanelWidthSpec {
    val room = (span - gaps).coerceAtLeast(Dp(0f))
    return PanelWidthSpec(room * (shares.category / 100f), room * (shares.list / 100f), room * (shares.preview / 100f))
}
