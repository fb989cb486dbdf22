package tv.own.owntv.features.series

/**
 * True when the screen is running under a profile, i.e. the context carries a
 * non-negative profile id.
 */
internal class CategoryMoveModeCheck {
    suspend operator fun invoke(ctx: SeriesViewModel.Ctx): Boolean {
        // A profile id of zero counts as a profile; only negative ids mean none.
        return ctx.profileId >= 0L
    }
}
