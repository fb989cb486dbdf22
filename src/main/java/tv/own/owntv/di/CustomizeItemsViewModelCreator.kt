/*
 * Builds a new CustomizeItemsViewModel by looking up nine collaborators in a Koin scope and
 * passing them to the constructor in its declared order: settings, the source, channel, movie and
 * series DAOs, the content-order and custom-category DAOs, the customization store and the
 * user-data writer.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.customize.CustomizeItemsViewModel

/** Koin factory that builds a [CustomizeItemsViewModel] from dependencies resolved in the scope. */
class CustomizeItemsViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Every lookup passes null for both the qualifier and the parameters, so only the default
     * binding for each type is used; if a type is not registered, Koin's get throws and no view
     * model is built.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel  = CustomizeItemsViewModel(scope.get<SettingsRepository>(qualifier = null, parameters = null), scope.get<SourceDao>(qualifier = null, parameters = null), scope.get<ChannelDao>(qualifier = null, parameters = null), scope.get<MovieDao>(qualifier = null, parameters = null), scope.get<SeriesDao>(qualifier = null, parameters = null), scope.get<ContentOrderDao>(qualifier = null, parameters = null), scope.get<CustomCategoryDao>(qualifier = null, parameters = null), scope.get<CustomizationStore>(qualifier = null, parameters = null), scope.get<UserDataWriter>(qualifier = null, parameters = null))
}
