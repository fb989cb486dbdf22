/*
 * Reports whether the context's profile id is non-negative.
 */
package tv.own.owntv.features.live

internal class RevealChannelCheck {
    operator fun invoke(ctx: LiveViewModel.Ctx): Boolean = ctx.profileId >= 0L
}
