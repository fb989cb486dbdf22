/*
 * Provides Koin with a factory for SetupViewModel, resolving the source importer, EPG repository,
 * EPG source store, companion controller, profile manager, profile DAO and a CoroutineScope from
 * the Scope passed to invoke.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import tv.own.owntv.core.companion.CompanionController
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.profile.ProfileManager
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.setup.SourceImporter
import tv.own.owntv.features.setup.SetupViewModel

internal class SetupViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The CoroutineScope is fetched by type with no qualifier, so this ViewModel receives the
     * module's unqualified CoroutineScope binding rather than its own viewModelScope, and work
     * launched on it follows that scope's lifetime, not the ViewModel's.
     */
    override fun invoke(
        scope: Scope,
        it: ParametersHolder,
    ): ViewModel = SetupViewModel(
        importer = scope.get<SourceImporter>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        epgRepository = scope.get<EpgRepository>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        epgSources = scope.get<EpgSourceStore>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        companion = scope.get<CompanionController>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        appScope = scope.get<CoroutineScope>(null as Qualifier?, null as Function0<ParametersHolder>?),
        profileManager = scope.get<ProfileManager>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        profileDao = scope.get<ProfileDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
    )
}
