/*
 * True when profileId is zero or greater; a negative id counts as no profile.
 */
package tv.own.owntv.features.live

internal class HasProfileCheck : suspend (LiveViewModel.Ctx) -> Boolean {
    override suspend operator fun invoke(ctx: LiveViewModel.Ctx): Boolean = ctx.profileId >= 0
}
