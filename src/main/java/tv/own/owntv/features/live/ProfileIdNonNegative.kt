/*
 * Predicate that is true when the context's profile id is zero or greater.
 */
package tv.own.owntv.features.live

private class ProfileIdNonNegative {
    operator fun invoke(it: LiveViewModel.Ctx) = it.profileId >= 0L
}
