/*
 * Builds EpgSourcesViewModel for Koin by pulling seven collaborators from the Scope handed to
 * invoke: the EPG source store, the EPG and source repositories, settings, the EPG and channel
 * DAOs and the EPG sync scheduler. Every lookup uses the default unqualified binding of its type.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.sync.work.EpgSyncScheduler
import tv.own.owntv.features.settings.EpgSourcesViewModel

internal class EpgSourcesViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Arguments are evaluated in the order written, so if an earlier lookup throws because no
     * binding exists, the later ones are never attempted and no ViewModel is created. The
     * SourceRepository binding is what arrives as liveRepository.
     */
    override fun invoke(
        scope: Scope,
        it: ParametersHolder,
    ): ViewModel = EpgSourcesViewModel(
        sourceStore = scope.get<EpgSourceStore>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        epgRepository = scope.get<EpgRepository>(null as Qualifier?, null as Function0<ParametersHolder>?),
        liveRepository = scope.get<SourceRepository>(
                null as Qualifier?, null as Function0<ParametersHolder>?),
        settings = scope.get<SettingsRepository>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        epgDao = scope.get<EpgDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        channelDao = scope.get<ChannelDao>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
        epgScheduler = scope.get<EpgSyncScheduler>(null as Qualifier?, null as
            Function0<ParametersHolder>?),
    )
}
