package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import tv.own.owntv.core.sync.local.LocalSyncManager
import tv.own.owntv.features.settings.LocalSyncViewModel

/**
 * Koin ViewModel definition: builds [LocalSyncViewModel] from the [LocalSyncManager] in the scope.
 */
internal class LocalSyncViewModelDefinition : (org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder) -> ViewModel {
    /**
     * The parameters are never read. The manager comes from the scope on every call, and a missing
     * definition throws.
     */
    override fun invoke(scope: org.koin.core.scope.Scope, parameters: org.koin.core.parameter.ParametersHolder): ViewModel =
        LocalSyncViewModel(scope.get<LocalSyncManager>())
}
