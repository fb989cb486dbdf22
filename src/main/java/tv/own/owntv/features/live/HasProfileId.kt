/*
 * Exposes as a property whether a Ctx's profileId is zero or greater, so negative ids count as
 * none.
 */
package tv.own.owntv.features.live

private val LiveViewModel.Ctx.hasProfileId get() = profileId >= 0L
