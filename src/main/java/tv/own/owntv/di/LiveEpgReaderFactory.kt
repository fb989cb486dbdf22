package tv.own.owntv.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.live.LiveEpgReader

/**
 * Koin definition that builds [LiveEpgReader] from dependencies resolved in the scope.
 */
class LiveEpgReaderFactory : Function2<Scope, ParametersHolder, LiveEpgReader> {
  /**
   * Each scope.get() is resolved by its constructor parameter's type. If any of these five types
   * is unregistered, Koin throws here.
   */
  override fun invoke(
    scope: Scope,
    it: org.koin.core.parameter.ParametersHolder,
  ): LiveEpgReader = LiveEpgReader(
    epgDao = scope.get(),
    sourceStore = scope.get(),
    sourceDao = scope.get(),
    xtream = scope.get(),
    resolver = scope.get(),
  )
}
