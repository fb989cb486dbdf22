package tv.own.owntv.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.live.GuideReader

/**
 * Koin definition that builds [GuideReader] from dependencies resolved in the scope.
 */
class GuideReaderFactory : Function2<Scope, ParametersHolder, GuideReader> {
  /**
   * Requires LiveEpgReader to be resolvable from this scope, so its own five dependencies must be
   * registered too.
   */
  override fun invoke(
    scope: Scope,
    it: org.koin.core.parameter.ParametersHolder,
  ): GuideReader = GuideReader(
    epgDao = scope.get(),
    epgSourceStore = scope.get(),
    sourceDao = scope.get(),
    liveEpgReader = scope.get(),
  )
}
