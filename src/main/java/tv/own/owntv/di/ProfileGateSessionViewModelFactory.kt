/*
 * Supplies Koin with a ProfileGateSessionViewModel, which has no constructor arguments, so neither
 * the scope nor the parameters are read.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.features.profiles.ProfileGateSessionViewModel

/**
 * Koin view model definition that builds a fresh [ProfileGateSessionViewModel].
 */
class ProfileGateSessionViewModelFactory :
    Function2<Scope, ParametersHolder, ViewModel> {
  /**
   * The return type is widened to ViewModel, matching the Function2 shape used by the other view
   * model factories.
   */
  override fun invoke(
    scope: Scope,
    it: org.koin.core.parameter.ParametersHolder,
  ): ViewModel = ProfileGateSessionViewModel()
}
