/*
 * Builds a HomeFeedReader for Koin by resolving all eleven constructor arguments from the given
 * scope, and any argument type with no definition there makes the call fail.
 */
package tv.own.owntv.di

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.home.HomeFeedReader

/**
 * Koin definition that builds [HomeFeedReader] from dependencies resolved in the scope.
 */
class HomeFeedReaderFactory : Function2<Scope, ParametersHolder, HomeFeedReader> {
  /**
   * Each scope.get() takes its type from the named parameter it fills, and the ParametersHolder
   * argument is never read.
   */
  override fun invoke(
    scope: Scope,
    it: org.koin.core.parameter.ParametersHolder,
  ): HomeFeedReader = HomeFeedReader(
    planner = scope.get(),
    movieDao = scope.get(),
    seriesDao = scope.get(),
    channelDao = scope.get(),
    categoryDao = scope.get(),
    customizationStore = scope.get(),
    sourceDao = scope.get(),
    settingsRepository = scope.get(),
    profileDao = scope.get(),
    trendingDao = scope.get(),
    guideReader = scope.get(),
  )
}
