/*
 * Builds a CustomizeViewModel from seven dependencies resolved in a Koin scope. Five of them are
 * the same types the item-customization creator looks up: settings, the source, custom-category
 * and content-order DAOs, and the customization store. Instead of the movie, series and channel
 * lookups, it adds the category and profile DAOs.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.customize.CustomizeViewModel

/** Koin factory that builds a [CustomizeViewModel] from dependencies resolved in the scope. */
class CustomizeViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * The arguments are positional and must follow the constructor's order. Each get has no
     * qualifier, so the scope must hold one unnamed definition per type.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel  = CustomizeViewModel(scope.get<SettingsRepository>(qualifier = null, parameters = null), scope.get<SourceDao>(qualifier = null, parameters = null), scope.get<CategoryDao>(qualifier = null, parameters = null), scope.get<ProfileDao>(qualifier = null, parameters = null), scope.get<CustomCategoryDao>(qualifier = null, parameters = null), scope.get<ContentOrderDao>(qualifier = null, parameters = null), scope.get<CustomizationStore>(qualifier = null, parameters = null))
}
