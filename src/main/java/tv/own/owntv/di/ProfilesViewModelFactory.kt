package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.features.profiles.ProfilesViewModel

/**
 * Koin view model definition that builds [ProfilesViewModel] from dependencies resolved in the scope.
 */
class ProfilesViewModelFactory : Function2<Scope, ParametersHolder, ViewModel> {
  /**
   * Three lookups. profileManager is also a ShellViewModel dependency, so both view models resolve
   * it from the same definition.
   */
  override fun invoke(
    scope: Scope,
    it: org.koin.core.parameter.ParametersHolder,
  ): ViewModel = ProfilesViewModel(
    profileDao = scope.get(),
    settings = scope.get(),
    manager = scope.get(),
  )
}
