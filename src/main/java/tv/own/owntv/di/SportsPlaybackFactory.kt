package tv.own.owntv.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.features.sports.SportsPlayback

/**
 * Koin definition that builds [SportsPlayback] from dependencies resolved in the scope.
 */
class SportsPlaybackFactory : Function2<Scope, ParametersHolder, SportsPlayback> {
  /**
   * Four lookups by type. Construction fails if any of these definitions is absent from the scope.
   */
  override fun invoke(
    scope: Scope,
    it: org.koin.core.parameter.ParametersHolder,
  ): SportsPlayback = SportsPlayback(
    scope.get(),
    scope.get(),
    scope.get(),
    scope.get(),
  )
}
