/*
 * Builds a SearchReader for Koin by resolving all eight constructor arguments from the given
 * scope, and the ParametersHolder is unused.
 */
package tv.own.owntv.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.content.SearchReader

/**
 * Koin definition that builds [SearchReader] from dependencies resolved in the scope.
 */
class SearchReaderFactory : Function2<Scope, ParametersHolder, SearchReader> {
  /**
   * Each scope.get() infers its type from the SearchReader parameter it fills, so retyping that
   * parameter changes what is looked up here.
   */
  override fun invoke(
    scope: Scope,
    it: org.koin.core.parameter.ParametersHolder,
  ): SearchReader = SearchReader(
    channelDao = scope.get(),
    categoryDao = scope.get(),
    movieDao = scope.get(),
    seriesDao = scope.get(),
    profileDao = scope.get(),
    customizationStore = scope.get(),
    epgDao = scope.get(),
    settingsRepository = scope.get(),
  )
}
