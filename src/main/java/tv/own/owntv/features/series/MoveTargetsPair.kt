/*
 * Pairs a view-model context with section customizations unchanged, so both can flow on as one
 * value.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.customize.SectionCustomizations

internal class MoveTargetsPair {
    suspend operator fun invoke(
        ctx: SeriesViewModel.Ctx,
        customizations: SectionCustomizations,
    ): Pair<SeriesViewModel.Ctx, SectionCustomizations> = ctx to customizations
}
