/*
 * Builds an EpgViewModel by resolving twenty-two collaborators from a Koin scope in a single
 * expression and passing them positionally to the constructor. The inputs are eight DAOs,
 * settings, source and EPG repositories, the EPG source store, a connectivity observer, the
 * customization store and an Xtream client. They also include a user-data writer, a stream URL
 * resolver, an external player launcher, recording and reminder managers, a live EPG reader and an
 * activity tracker. Nothing is cached here, so each invocation yields a new view model holding
 * whatever the scope returns for each type.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.live.LiveEpgReader
import tv.own.owntv.core.network.ConnectivityObserver
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.core.sync.EpgActivityTracker
import tv.own.owntv.features.epg.EpgViewModel

/** Koin factory that builds an [EpgViewModel] from dependencies resolved in the scope. */
class EpgViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The arguments follow the constructor's declared order, which mixes DAOs with services; for
     * example, SourceDao comes tenth, after CustomizationStore. Adding or moving a dependency
     * therefore means editing this list at the matching position. The lookups are unqualified and
     * take no parameters. Whether a type such as RecordingManager comes back shared or new depends
     * on how it is bound in the scope, and a missing binding makes get throw before the view model
     * exists.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel  = EpgViewModel(scope.get<SettingsRepository>(qualifier = null, parameters = null), scope.get<SourceRepository>(qualifier = null, parameters = null), scope.get<ChannelDao>(qualifier = null, parameters = null), scope.get<EpgDao>(qualifier = null, parameters = null), scope.get<ProfileDao>(qualifier = null, parameters = null), scope.get<EpgRepository>(qualifier = null, parameters = null), scope.get<EpgSourceStore>(qualifier = null, parameters = null), scope.get<ConnectivityObserver>(qualifier = null, parameters = null), scope.get<CustomizationStore>(qualifier = null, parameters = null), scope.get<SourceDao>(qualifier = null, parameters = null), scope.get<XtreamClient>(qualifier = null, parameters = null), scope.get<FavoriteDao>(qualifier = null, parameters = null), scope.get<UserDataWriter>(qualifier = null, parameters = null), scope.get<CategoryDao>(qualifier = null, parameters = null), scope.get<StreamUrlResolver>(qualifier = null, parameters = null), scope.get<ExternalPlayerLauncher>(qualifier = null, parameters = null), scope.get<CustomCategoryDao>(qualifier = null, parameters = null), scope.get<RecordingManager>(qualifier = null, parameters = null), scope.get<LiveEpgReader>(qualifier = null, parameters = null), scope.get<EpgActivityTracker>(qualifier = null, parameters = null), scope.get<HistoryDao>(qualifier = null, parameters = null), scope.get<ReminderManager>(qualifier = null, parameters = null))
}
