/*
 * Treats a Ctx as having a current profile when its profileId is zero or greater.
 */
package tv.own.owntv.features.live

private fun LiveViewModel.Ctx.hasCurrentProfile() = profileId >= 0L
