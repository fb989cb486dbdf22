package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.features.shell.ShellViewModel

/**
 * Koin view model definition that builds [ShellViewModel] from dependencies resolved in the scope.
 */
class ShellViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
  /**
   * The declared return type is ViewModel. The nine collaborators are still resolved from
   * ShellViewModel's constructor parameter types, not from this signature.
   */
  override fun invoke(
    scope: Scope,
    it: org.koin.core.parameter.ParametersHolder,
  ): ViewModel = ShellViewModel(
    settings = scope.get(),
    sources = scope.get(),
    profiles = scope.get(),
    connectivity = scope.get(),
    launcherRepo = scope.get(),
    autoRefresh = scope.get(),
    weatherRepo = scope.get(),
    profileManager = scope.get(),
    channels = scope.get(),
  )
}
